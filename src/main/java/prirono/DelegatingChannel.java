/*
 * Abstract PacketBase that forwards almost every call to a wrapped inner PacketBase, so a subclass
 * overrides only what it changes and must supply toString. Construction binds this delegator to
 * the inner channel when that channel is a Callback, so callbacks from it reach the outer object.
 * readBytes and writeFrom are final and go through the overridable readUpTo and writeFromLimit, so
 * overriding either of those changes both entry points. Two calls are answered here instead of
 * forwarded: moving to another component is refused and shuts the inner channel down, and isBusy
 * always reports false whatever the inner state.
 */
package prirono;

import prirono.syncexec2.DelegatingEventBase;
import prirono.syncexec2.Operation;
import prirono.syncexec2.SyncStatus;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/** Base class for a PacketBase that is a "delegator" over another
 * PacketBase */
@SuppressWarnings("javadoc")
public abstract class DelegatingChannel extends DelegatingEventBase implements PacketBase {
	public final PacketBase inner;

	protected DelegatingChannel(PacketBase inner2) {
		this.inner = inner2;
		// Only a Callback inner is told about this delegator; other inner types are used as given.
		if (inner2 instanceof Callback) {
			((Callback) inner2).bindSocket(this);
		}
	}

	/**
	 * Operations of the event base are aimed at the inner channel through the final getter.
	 */
	@Override protected Operation operationTarget() { return getInner(); }
	@Override public void onInit() { inner.onInit(); }
	@Override public final ComponentRoute getInputStream() { return inner
			.getInputStream(); }
	@Override public final ComponentRoute getOutputStream() { return inner
			.getOutputStream(); }
	@Override public final int available() { return inner.available(); }
	@Override public int writeFromLimit(DataReader reader, int maxCount) { return inner
			.writeFromLimit(reader, maxCount); }
	/**
	 * Asks for at most 100000 bytes per call, through readUpTo so a subclass override applies here
	 * too.
	 */
	@Override public final int readBytes(OctoBuffer dst) { return readUpTo(dst,
			100000); }
	/**
	 * Integer.MAX_VALUE as the limit, so the count is bounded only by the reader and the inner
	 * channel.
	 */
	@Override public final int writeFrom(DataReader reader) {
		return writeFromLimit(reader, Integer.MAX_VALUE);
	}
	@Override public int readUpTo(OctoBuffer dst, int size) { return inner
			.readUpTo(dst, size); }
	@Override 	public int write(byte[] dt, int off, int len) { return inner
			.write(dt, off, len); }
	@Override public boolean isBusy() { return false; }
	/**
	 * Moving is refused: the attempt is logged, the inner channel is shut down, and false is
	 * returned.
	 */
	@Override public boolean writePacket(SyncTSComponent newc, OctoBuffer dst,
			ResultHandler handler) {
		// The refusal is logged at level 5 under "socksys", using the subclass's toString, before
		// the inner shutdown is requested.
		Logger.logLevel((Object) ("Attempt to move " + this + " to " + newc), 5,
				"socksys");
		inner.requestShutdown();
		return false;
	}
	@Override public void installWriteHandler(Callback2 handler) { inner
			.installWriteHandler(handler); }
	@Override public void removeWriteHandler(Callback2 handler) { inner
			.removeWriteHandler(handler); }
	@Override public Object handleControl(int ticketindex, Object argument) {
		return inner.handleControl(ticketindex, argument);
	}
	@Override public void removeReadHandler(Stoppable l) { inner
			.removeReadHandler(l); }
	@Override public void installReadHandler(Stoppable l) { inner
			.installReadHandler(l); }
	@Override public boolean isClosed() { return inner.isClosed(); }
	@Override public void shutdown() { inner.shutdown(); }
	@Override public void close() { inner.close(); }
	@Override public void onClosed() { inner.onClosed(); }
	@Override public boolean post(Runnable r) { return inner.post(r); }
	@Override public boolean hasShutdown() { return inner.hasShutdown(); }
	@Override public boolean removeRunnable(Runnable r) { return inner
			.removeRunnable(r); }
	@Override public boolean isRunning() { return inner.isRunning(); }
	@Override public boolean tryPost(Runnable r) { return inner.tryPost(r); }
	@Override public void dispatch(SyncStatus code) { inner.dispatch(code); }
	@Override public void requestStop() { inner.requestStop(); }
	@Override public boolean isActive() { return inner.isActive(); }
	@Override public boolean isFinished() { return inner.isFinished(); }
	/**
	 * Abstract so each delegator must describe itself; the refused-move log message prints this
	 * text.
	 */
	@Override public abstract String toString();

	/**
	 * @return {@link #inner}
	 */
	protected final PacketBase getInner() { return inner; }
}
