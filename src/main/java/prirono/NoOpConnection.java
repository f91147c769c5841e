package prirono;

import prirono.syncexec2.LifecycleComponent;
import prirono.util.DataReader;

/**
 * A placeholder for a peer socket that does no IO.
 */
public final class NoOpConnection extends LifecycleComponent implements
		PeerSocket, Callback2 {

	/**
	 * A placeholder peer socket: every read and write reports 0 bytes, and no IO is ever done.
	 */
	@Override
	public final void close() {
	}

	/** Nothing was opened, so closing has nothing to release. */
	@Override
	public final void onClosed() {
	}

	public NoOpConnection() {
		// No owner is passed to the lifecycle base.
		super(null);
	}

	/**
	 * @see prirono.PeerSocket#writeFromLimit(prirono.util.DataReader, int)
	 */
	@Override
	public final int writeFromLimit(DataReader buffer, int limit) {
		return 0;
	}

	/**
	 * @see prirono.PeerSocket#writeFrom(prirono.util.DataReader)
	 */
	@Override
	public final int writeFrom(DataReader buffer) {
		return 0;
	}

	/**
	 * @see prirono.PeerSocket#available()
	 */
	@Override
	public final int available() {
		return 0;
	}

	/**
	 * @see prirono.PeerSocket#removeWriteHandler(prirono.Callback2)
	 */
	@Override
	public final void removeWriteHandler(Callback2 handler) {
	}

	/**
	 * @see prirono.PeerSocket#installWriteHandler(prirono.Callback2)
	 */
	@Override
	public final void installWriteHandler(Callback2 handler) {
	}

	@Override
	protected final void onStarted() {
	}

	@Override
	protected final void onStopped() {
	}

	/**
	 * @see prirono.PeerSocket#write(byte[], int, int)
	 */
	@Override
	public final int write(byte[] buffer, int offset, int count) {
		return 0;
	}

	/**
	 * @see prirono.Callback2#invoke()
	 */
	@Override
	public final void invoke() {
	}
}
