/*
 * Tracks which state masks a component has reached and hands out subscriptions that complete once
 * their mask is covered. subscribe must run on the component's working thread; uncovered masks
 * become pending delegates, and the first one queues the advancer listener. resume and markReady
 * raise the active mask, release pending entries at or below the reported state and keep the
 * listener queued while requests stay above it; close releases every pending entry with NO_ERROR.
 */
package prirono;

import prirono.collect.util.HashObjectSet;
import prirono.collect.util.MMapIterator;
import prirono.collect.util.MultiValueMap;
import prirono.syncexec2.Action;
import prirono.syncexec2.ComponentOwner;
import prirono.syncexec2.Listener;
import prirono.syncexec2.Status;
import prirono.syncexec2.StatusCode;
import prirono.syncexec2.StatusCodes;
import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.SyncTSDelegate;
import prirono.util.ListenerList;
import prirono.util.TaskFactory;

/**
 * state is 0 when idle and 1 once the listener is queued. Both masks only grow, through max.
 * Waiting subscriptions sit in pendingMap keyed by their mask.
 */
public abstract
class StateManager implements ComponentOwner {
	private short state;
	private boolean closed;
	private final Runnable listener = new StateAdvancer(this);
	private LongPair2 activeMask = LongPair2.ZERO_PAIR;
	private LongPair2 requestedMask = LongPair2.ZERO_PAIR;
	
	protected LongPair2 defaultMask = LongPair2.ZERO_PAIR;
	
	private final MultiValueMap pendingMap = new MultiValueMap();
	
	public final Listener subscribe(LongPair2 newMask) {
		this.component.ensureWorkingThread();
		this.requestedMask = LongPair2.max(newMask,
				this.requestedMask);
		Listener subscription;
		// A closed manager answers at once with a closed result, and a mask already reached with
		// an active one; neither is stored.
		if (this.closed) {
			subscription = StatusCode.createClosed(this.component);
		} else if (newMask.isAtMost(this.activeMask)) {
			subscription = StatusCode.createActive(this.component);
		} else {
			// start listening if not yet done
			if (this.state == 0) {
				this.state = 1;
				this.component.enqueueReady(this.subscriptions);
				this.component.enqueueReady(this.listener);
			}
			final SyncTSDelegate task = new SyncTSDelegate(
					this.component);
			this.pendingMap.putValue(newMask, subscription = task);
			// When the delegate runs its runnables this one removes the entry, so a finished
			// subscription does not stay in the map.
			task.addRunnable(TaskFactory.createRemoveEntryTask(
					this.pendingMap, newMask, subscription));
		}
		
		return subscription;
	}
	
	/**
	 * These static accessors give package code access to private fields.
	 */
	static SyncTSComponent componentOf(StateManager manager) {
		return manager.component;
	}
	
	public final boolean isActive() {
		return this.state > 0;
	}
	
	protected StateManager(SyncTSComponent component) {
		this.component = component;
	}
	
	protected abstract void onState(LongPair2 state);
	
	public final Action schedule(Action closeHandler) {
		// Wraps the handler once, schedules both a subscription-list entry for it and the wrapper
		// itself, and returns an action built from the list's wrapper.
		final OnceTask listener = new OnceTask(this, closeHandler);
		this.component.scheduleMT(this.subscriptions.create(listener));
		this.component.scheduleMT(listener);
		return this.component.toAction(this.subscriptions.wrap(listener));
	}
	
	public final void close() {
		this.closed = true;
		this.state = 0;
		this.component.enqueueReady(this.subscriptions);
		deliverPending(StatusCodes.NO_ERROR, null);
	}
	
	public final void resume(Status status, LongPair2 state) {
		this.closed = false;
		// Only the mask grows; a lower reported state never lowers it, yet pending entries are
		// matched against the reported state itself.
		this.activeMask = LongPair2.max(this.activeMask,
				state);
		deliverPending(status, state);
		
		// The manager goes idle once nothing requested exceeds the active mask; otherwise the
		// listener is queued unless it already is.
		if (!this.requestedMask.isGreaterThan(this.activeMask)) {
			this.state = 0;
		} else if (this.state != 1) {
			this.component.enqueueReady(this.listener);
			this.state = 1;
		}
		
		this.component.enqueueReady(this.subscriptions);
	}
	
	// notifies all pending subscriptions covered by the given state; all of them when it is null
	private void deliverPending(Status status, LongPair2 state) {
		// A set, so a value stored under several keys is notified once; the notification is queued
		// even when nothing matched.
		final HashObjectSet done = new HashObjectSet();
		final MMapIterator it = this.pendingMap.mapEntryIterator();
		while (it.hasNext2()) {
			final LongPair2 key = (LongPair2) it.next();
			if ((state != null) && (key.isAtMost(state) == false)) {
				continue;
			}
			done.add(it.currentValue());
			it.remove();
		}
		this.component.enqueueReady(new ListenerNotifyTask(this,
				done, status));
	}
	
	private SyncTSComponent component;
	
	public final void markReady(LongPair2 state) {
		resume(StatusCodes.READY, state);
	}
	
	static short stateOf(StateManager manager) {
		return manager.state;
	}
	
	static boolean closedOf(StateManager manager) {
		return manager.closed;
	}
	
	static void setStateOf(StateManager manager, short state) {
		manager.state = state;
	}
	
	public final boolean isClosed() {
		return this.closed;
	}
	
	@Override public final
	SyncTSComponent getComponent() {
		return this.component;
	}
	
	public final ListenerList subscriptions = new ListenerList();
}
