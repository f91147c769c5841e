/*
 * Carries a connection handler's traffic through a MovedListener session shared with the other
 * side. Construction claims the session as its client and registers its sync pass as a session
 * handler; each change this class makes to the session's client, queue, flags or handlers is made
 * holding the session's lock. send queues data and runs the sync pass; onIdle drains the queue
 * through the write channel or marks the session scheduled and wakes waiters. Shutdown cancels
 * both throttled channels, clears the queue and records a reason; a move detaches, closes with
 * 40036 and schedules a ConnectionMoveTask on the new component.
 */
package prirono;

import prirono.syncexec2.ScheduledAction;
import prirono.syncexec2.Status;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

public final class TunnelSession extends BufferedPacketSocket implements ConnectionHandler {
	/**
	 * The same object is registered as the session's event handler; send also runs it directly.
	 */
	private final ScheduledAction sync = new DispatchTask3(this,this, 2);
	private final MovedListener session;
	// Run on each sync pass when set; null when nothing waits on the session.
	Runnable callback;
	private ConnectionCallback receiver;
	final ThrottledTask readChannel;
	final ThrottledTask writeChannel;

	private TunnelSession(SyncTSComponent component2, TransportFactory driver, TransportFactory options2, MovedListener listener2) {
		super(component2, driver, options2);
		this.session = listener2;
		readChannel = new SendHeaderState(this);
		writeChannel = new ThresholdCheck(this);
		// Claiming the client and registering the handler happen together under the session's
		// lock.
		synchronized(session) {
			session.client = this;
			session.socketHandler.add(getEventHandler());
		}
	}
	private void shutdownWith(String desc) {
		// Only the attached client tears the session down, and only once: a recorded reason or a
		// pending handler makes later calls do nothing.
		if(session.client == this && session.shutdownReason == null && session.pendingHandler == null) {
			readChannel.cancelled = true;
			writeChannel.cancelled = true;
			synchronized (session) {
				session.scheduled = false;
				session.queue.clear();
				session.socketHandler.remove(getEventHandler());
				session.shutdownReason = desc;
				session.wakeup.signal();
			}
		}
	}

	@Override
	public void onPrepare() {
		shutdownWith("");
		super.onPrepare();
	}

	@Override
	public boolean attach(SyncTSComponent newc, EventListener listener) {
	    boolean ret = true;
		// The client is cleared under the lock before closing, so shutdownWith, which requires
		// this socket to be the client, changes nothing meanwhile.
		if (!isShutdown() && newc != component)
		{
			synchronized (session) {
				session.client = null;
				session.scheduled = false;
				session.socketHandler.remove(getEventHandler());
				session.requested = true;
			}

			closeWithReason(40036, "Moved component");

			if (!newc.scheduleMT(new ConnectionMoveTask(this, newc, listener))) {
				// The socket reclaims the session first so that shutdownWith can record the failed
				// move.
				synchronized (session) { session.client = this; }
				shutdownWith("Could not move to shut-down component");
				ret = false;
			}
		}
		else ret = attachTo(this, newc, listener);
		return ret;
	}

	/** Override {@link BufferedPacketSocket#updateHandler()} */
	@Override
	protected void updateHandler() {
		super.updateHandler();

		if (isAttached()) {
			boolean zdc = this.readHandler != null;

			// Only a change from not requested to requested is applied and signalled; the locked
			// recheck keeps a false value from clearing requested.
			if(zdc != session.requested) {
				synchronized(session) {
					if(!session.requested) {
						session.requested = zdc;
						session.handlerChanged.signal();
					}
				}
			}
		}
	}

	@Override
	public int getPendingCount() {
		// Pending plus queued items, floored at 0 because onIdle treats a negative pending as room
		// to write; e.g. pending -3 with one item queued gives 0.
		synchronized(session) { return Math.max(0, ((ListenerBase) session).pending + session.queue.size()); }
	}
	public int getCapacity() { return session.capacity; }
	@Override
	public int getMaxCount() { return session.maxCount; }

	@Override
	public void onMessage(String description) {
		// Ignored once this socket is no longer the session's client.
		if (isAttached()) {
			shutdownWith(description);
			closeWithReason(40104, description);
		}
	}	
	@Override
	public void reject(String reason) { onMessage(reason); }

	@Override
	public boolean send(DataReader src, boolean copy, OctoBuffer detach) {
	    boolean ret;
		if(this.isAttached()) {
			synchronized (session) {
				session.queue.enqueue(src, copy, detach);
			}
			// The sync pass runs after the lock is released.
			sync.run();
			ret = true;
		} else ret = false;
		return ret;
	}

	/** Sets the receiver of the tunnel's incoming packets; onRemove unsets it if it is still the one set. */
	@Override
	public void onAdd(ConnectionCallback callback) { receiver = callback; }
	@Override
	public void onRemove(ConnectionCallback callback) { if (receiver == callback) receiver = null; }

	// The tunnel runs in-process and adds no header bytes.
	@Override
	public int getMinSize() { return 0; }

	@Override
	public boolean isWritable() {
		// Writable below five, e.g. pending 2 with 2 queued counts 4 and is writable.
		return getPendingCount() < 5;
	}
	@Override
	protected void onIdle() {
		// Nothing happens while the session is already scheduled; with queued data and negative
		// pending, execute runs under the lock and finish after it.
		if (!session.scheduled) {
			synchronized (session) {
				if (!session.queue.isEmpty() && ((ListenerBase) this.session).pending<0) {
					writeChannel.execute();
				} else {
					session.scheduled = true;
					session.wakeup.signal();
					return;
				}
			}
			writeChannel.finish();
		}
	}

	@Override
	public Object get(int ctrl, Object arg) {
		// The control call is deferred to the session's component, so this always returns null.
		DeferredCall call = new DeferredCall(this, ctrl, arg);
		session.component.getComponent().scheduleMT(call);
		return null;
	}
	public static boolean attachTo(ConnectionHandler h, SyncTSComponent newc, EventListener listener) {
		SyncTSComponent oldc = h.getComponent();
		// Must run on the handler's current component thread.
		oldc.ensureWorkingThread();

		boolean ret;

		// A shut-down handler is not moved; on the same component the listener is called back
		// through the ready queue, otherwise a new MovedListener goes to the target in a
		// ConnectTask2.
		if(h.isShutdown()) ret = false;
		else if(oldc == newc) {
			oldc.enqueueReady(new CallbackRunner(listener, h));
			ret = true;
		} else {
			final TransportFactory options2 = h.secondary();
			final TransportFactory driver = h.primary();
			MovedListener ml = new MovedListener(h);
			ml.component = h;

			if(newc.scheduleMT(new ConnectTask2(listener, newc, options2, driver, ml))) ret = true;
			else { h.onMessage("Could not move to shut-down component"); ret = false; }
		}
		return ret;
	}
	/** The socket's sync pass, which the session runs to wake the socket it is attached to. */
	Runnable getEventHandler() { return sync; }
	@Override
	public String toString() { return session.description; }

	static boolean handleStatus(TunnelSession tunnel, Status status) { return tunnel.shutdownWith(status); }

	TunnelSession(SyncTSComponent middleware, TransportFactory latencyClass, TransportFactory strategy, MovedListener session2, TunnelSession owner) {
		this(middleware, latencyClass, strategy, session2);
	}

	static MovedListener sessionOf(TunnelSession tunnel) { return tunnel.session; }

	// Sending goes on from where the drain stopped.
	void resume() { drainQueue(); }

	// The session's next provider joins this socket's send queue.
	static void assignHead(TunnelSession tunnel, Provider head) { tunnel.addListener(head); }

	// As onIdle with nothing to write: the session is marked scheduled and its waiters woken.
	void signalIdle() {
		synchronized (session) {
			session.scheduled = true;
			session.wakeup.signal();
		}
	}

	// Attached while this socket is the session's client; a move clears it.
	private boolean isAttached() { return session.client == this; }
}
