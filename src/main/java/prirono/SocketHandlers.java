package prirono;

import prirono.syncexec2.LifecycleComponent;
import prirono.syncexec2.SyncTSComponent;

/** A socket component with a read handler and a write handler.
*/
public class SocketHandlers extends LifecycleComponent {
	/** Set when the read handler justified its invocation. */
	public boolean readBusy;
	/** Set when the write handler justified its invocation. */
	public boolean writeBusy;

	/** Dispatches the events to the handlers of this socket.
	 * @param read whether the read handler should be invoked.
	 * @param write whether the write handler should be invoked.
	 * @return false if this socket is shut down or no handler was invoked.
	 */
	public final boolean dispatch(boolean read, boolean write)
	{
		if (isShutdown())
			return false;

		// Returns true when the write handler ran. Otherwise it returns whether the read handler
		// ran.
		boolean should = true;
		boolean rh = false;
		// We must do this through temporary variables as the socket system
		// can sneak in during a callback and do stuff (unsetting interests).
		if (read && readHandler != null) {
			// The handler is held in a local because a callback can replace or clear it. The
			// identity check afterwards keeps a newly set handler.
			Stoppable toc = this.readHandler;

			// Unless something sets readBusy during the call, and the handler is unchanged, the
			// handler is unset.
			this.readBusy = false;
			toc.stop();
			if (readBusy == false && toc == readHandler) {
				Logger.logLevel((Object) ("Read handler " + toc
					+ " did not justify invocation for "
					+ this + " and will be unset"), 5, "OSK1");
				readHandler = null;
			}

			rh = true;
		}

		// Same rule for the write handler, using writeBusy.
		if (write == true && writeHandler != null) {
			Callback2 toc = writeHandler;
			this.writeBusy = false;
			toc.invoke();
			if (writeBusy == false && toc == writeHandler) {
				Logger.logLevel((Object) ("Write handler " + toc
					+ " did not justify invocation for "
					+ this + " and will be unset"), 5, "OSK1");
				writeHandler = null;
			}
		} else {
			should = rh;
		}

		return should;
	}

	/** Unsets the given read handler if it is the current one. */
	public void removeReadHandler(Stoppable h) {
		// A null, current or absent handler is cleared and readBusy is set, so dispatch does not
		// log it. A mismatch is only logged.
		if (h == null || readHandler == h || readHandler == null) {
			readBusy = true;
			readHandler = null;
		} else
			Logger.logLevel((Object) ("Attempt to unset read handler " + h
				+ ", but current handler is " + readHandler), 5, "OSK1");
	}

	/** Updates the set of events this socket is interested in. This implementation
	 * is a no-op.
	 */
	protected void updateHandler() {
	}

	/** Unsets the given write handler if it is the current one. */
	public void removeWriteHandler(Callback2 h) {
		// Acts on the write handler and writeBusy. A mismatch is only
		// logged.
		if (h == null || writeHandler == h || writeHandler == null) {
			writeBusy = true;
			writeHandler = null;
		} else {
			Logger.logLevel((Object) ("Attempt to unset write handler " + h
				+ ", but current handler is " + writeHandler), 5, "OSK1");
		}
	}

	/** Logs and clears any live interests of this socket.
	 *
	 * @param e a description of the attempted operation.
	 * @return whether there were live interests.
	 */
	public final boolean clearInterests(String e) {
		// Both handlers are cleared, and the call reports whether either one was set.
		boolean was = !((readHandler == null) && (writeHandler == null));
		if (was) {
			Logger.logLevel((Object) ("Attempt " + e + " on socket with live interests: "
				+ this.readHandler + " for reading; " + this.writeHandler
				+ " for writing"),
				5, "OSK1");
			readHandler = null;
			writeHandler = null;
		}

		return was;
	}

	/** Sets the read handler, replacing any other. */
	public void installReadHandler(Stoppable h) {
		// Ignored after shutdown.
		if (isShutdown())
			return;

		if (readHandler != null && readHandler != h)
			Logger.logLevel((Object) (readHandler + " already interested in reading "
				+ this + ". Discards in favor of " + h), 5, "OSK1");
		readHandler = h;

		// Called after every change so subclasses can update their interests.
		updateHandler();
	}

	/** Sets the write handler, replacing any other. */
	public void installWriteHandler(Callback2 h) {
		// Ignored after shutdown.
		if (isShutdown())
			return;
		if (writeHandler != null && writeHandler != h)
			Logger.logLevel((Object) (writeHandler + " already interested in writing "
				+ this + ". Discards in favor of " + h), 5, "OSK1");
		writeHandler = h;

		updateHandler();
	}

	/** Constructor.
	 * @param op the component to use.
	 */
	public SocketHandlers(SyncTSComponent op) {
		super(op);
	}

	public Stoppable readHandler = null;
	public Callback2 writeHandler = null;

	/** Clears both handlers before the status changes. */
	@Override
	protected Object transformStatus(int oldStatus, Object entry) {
		// Both handlers are dropped on every status change, before the base class handles it.
		readHandler = null;
		writeHandler = null;
		return super.transformStatus(oldStatus, entry);
	}

	/** Whether a read handler is set. */
	public boolean isClosed() {
		// Returns true while a read handler is set.
		return readHandler != null;
	}
}
