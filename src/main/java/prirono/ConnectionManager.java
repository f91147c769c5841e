package prirono;

import prirono.collect.util.HashMap;
import prirono.syncexec2.CompletableBase;
import prirono.syncexec2.ShutdownListener;
import prirono.syncexec2.SyncStatus;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.Block;
import prirono.util.BlockPayload;
import prirono.util.TaskFactory;
import prirono.util.Payload;

/** Registers runnables per channel on a component and removes itself
 * from its hub when it shuts down. */
@SuppressWarnings({"javadoc" })
public final class ConnectionManager extends CompletableBase implements ShutdownListener {
    private CounterSystem scheduler;
	SyncTSComponent component;
    private Hub owner;
	private boolean closed = false;
	private final HashMap pending = new HashMap();

	/**
	 * @param parentComponent the component this manager runs on
	 */
	public ConnectionManager(Hub hub, SyncTSComponent parentComponent) {
		this.owner = hub;
		this.component = parentComponent;
		scheduler = new CounterSystem(component, this.owner.listeners);
		// The manager joins the hub as soon as it is built, and onShutdown() is the only place it
		// leaves.
		this.owner.add(this);
	}

	/** Wraps the block as a payload and registers it for the channel.
	 * @param ch the channel to register under
	 * @param timeout the timeout of the entry
	 * @param rb the block to run
	 * @return the runnable for the registered entry
	 */
	public Runnable runnableFor(final QualifiedName ch, long timeout, Block rb) {
		return runnableFor(ch, timeout, BlockPayload.wrap(rb));
	}

	/** Registers the payload under a unique channel derived from the given one
	 * and returns the runnable for that entry. */
	public Runnable runnableFor(final QualifiedName ch, long timeout, Payload rb) {
		CacheEntry entry = new CacheEntry(rb, timeout);
		// The channel may differ from ch when ch is already taken; the returned task uses the
		// derived name.
		QualifiedName channel = scheduler.registry.putUnique(pending, ch, entry);
        return TaskFactory.createRemoveTask(pending, channel);
    }
	/** Same as {@link #runnableFor(QualifiedName, long, Block)} with no timeout. */
	public Runnable runnableFor(final QualifiedName ch, Block runnable) {
		// Per its doc, a timeout of 0 means no timeout.
		return runnableFor(ch, 0L, runnable);
	}
	@Override
	public void onShutdown(SyncStatus code) {
		// The closed flag makes shutdown run once, so later calls neither register a status again
		// nor remove from the hub again.
		if(!closed) {
			this.closed = true;
			scheduler.register(code.of(this));
			owner.remove(this);
		}
	}
	@Override
	public void register(SyncStatus code) { onShutdown(code); }
	public boolean isClosed() { return closed; }

	/** Create a delegator for the given channel of this manager */
	public DelegatingSyncComponent delegateFor(QualifiedName channel) {
		return new DelegatingSyncComponent(channel, this);
	}
    @Override
    public SyncTSComponent getComponent() { return component; }
    // The cast passes null as the varargs array itself, not as an array holding one null element.
    public RequestTracker createTracker() { return scheduler.newCounterSet((Object[]) null); }
}
