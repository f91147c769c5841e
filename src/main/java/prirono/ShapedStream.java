/*
 * Wraps a channel and caps writes by a byte credit that grows with each write and drains with
 * elapsed time at rateConfig.getLimit() per millisecond. Each write asks computeAllowance for room
 * below getCount, writes at most that much to the inner channel and records the bytes; reaching
 * the count exactly starts a burst that adds getSize to the credit. Once no room is left, the
 * stream stops writing and closes itself after a delay through timeoutTask.
 */
package prirono;

import prirono.util.DataReader;

/**
 * Stream wrapper that limits the data rate. When the allowed credit is used
 * up, the stream is closed after a delay.
 */

public final class ShapedStream extends DelegatingChannel implements Lifecycle {

	private final Quota rateConfig;

	private ScopedConnector dataSource = null;

	private Schedulable dataPusher = null;

	private int credit;

	private long lastTime;

	private boolean burstActive;

	private Callback2 pendingPacket;

	private boolean closed = false;

	private long bytesTotal;

	private final BandwidthRater bwRater;

	/**
	 * With getLimit() of 10 and 5 ms elapsed, the credit drops by 50. A gap longer than getMax()
	 * drops all credit at once, and a burst also ends when its credit reaches zero.
	 */
	private void updateCredit() {
		long curTime = getComponent().currentTimeMillis();
		if (curTime == lastTime) {
			// nothing to do
			return;
		}
		if (burstActive) {
			if (curTime > lastTime + rateConfig.getMax()) {
				resetBurst();
			} else {
				int delta = (int) (curTime - lastTime);
				credit -= delta * rateConfig.getLimit();
				if (credit <= 0) {
					resetBurst();
				}
			}
		} else {
			if (credit != 0) {
				if (curTime > lastTime + rateConfig.getMax()) {
					credit = 0;
				} else {
					int delta = (int) (curTime - lastTime);
					credit -= delta * rateConfig.getLimit();
					if (credit < 0) {
						credit = 0;
					}
				}
			}
		}
		lastTime = curTime;
	}

	private void recordBytes(int bytesWritten) {
		if (bytesWritten == 0) {
			return;
		}
		if (this.dataSource != null) {
			this.bytesTotal += bytesWritten;
			this.dataPusher.scheduleAt(this.bytesTotal);
		}
		credit += bytesWritten;
		// Equality works because computeAllowance caps each write at the count minus the credit,
		// so a write that uses all the room lands on the count exactly.
		if (credit == rateConfig.getCount(burstActive) && !burstActive) {
			startBurst();
		}
		bwRater.addBytes(bytesWritten);
	}

	@Override
	public void installWriteHandler(Callback2 task) {
		if (!isFinished()) {
			// Kept so that scheduleClose can detach the handler from the inner channel.
			pendingPacket = task;
			if (!closed) {
				this.inner.installWriteHandler(task);
			}
		}
	}

	private void resetBurst() {
		Assert.check(burstActive);
		burstActive = false;
		credit = 0;
	}

	@Override
	public void removeWriteHandler(Callback2 task) {
		pendingPacket = null;
		if (!closed) {
			this.inner.removeWriteHandler(task);
		}
	}

	ShapedStream(PacketBase socket, ShaperFactory shaperFactory) {
		super(socket);
		this.rateConfig = shaperFactory.createReader(this);
		this.lastTime = socket.getComponent().currentTimeMillis();
		this.credit = 0;
		this.bwRater = new BandwidthRater(getComponent());
		// timeoutTask is already set here, because field initializers run before the constructor
		// body whatever their position in the source.
		this.inner.withdrawTask(this.getComponent().wrapOnce(this.timeoutTask));
	}

	private void scheduleClose() {
		if (!closed) {
			closed = true;
			// cleanup write handler
			if (pendingPacket != null) {
				this.inner.removeWriteHandler(pendingPacket);
			}
			// The delay is the time the credit takes to drain, less 200 ms: credit 5000 at limit
			// 10 waits 300 ms.
			int timeLeft = credit / rateConfig.getLimit() - 200;
			this.getComponent().scheduleAfterDelay(timeLeft, this.timeoutTask);
		}
	}

	@Override
	public int writeFromLimit(DataReader buffer, int max) {
		max = Math.min(buffer.available(), max);
		if (isFinished() || max <= 0 || closed) {
			return 0;
		}
		int trueMax = computeAllowance(max);
		int readLen = this.inner.writeFromLimit(buffer, trueMax);
		recordBytes(readLen);
		return readLen;
	}

	@Override
	public void start() {
		this.getComponent().ensureWorkingThread();
		updateCredit();
		if (burstActive) {
			// Drops the burst bonus that startBurst added, without going below zero.
			credit = Math.max(0, credit - rateConfig.getSize());
			burstActive = false;
		}
	}

	private void startBurst() {
		Assert.check(!burstActive);
		burstActive = true;
		credit += rateConfig.getSize();
	}

	@Override
	public void stop() {
		getComponent().ensureWorkingThread();
		// timeoutTask is run directly here, skipping any close delay.
		if (isActive()) {
			this.timeoutTask.run();
		}
	}

	private int computeAllowance(final int bytesPending) {
		int allowed;
		updateCredit();
		int maxWrite = rateConfig.getCount(burstActive) - credit;
		if (maxWrite > 0) {
			allowed = Math.min(bytesPending, maxWrite);
		} else {
			allowed = 0;
			scheduleClose();
		}
		return allowed;
	}

	@Override
	public int write(final byte[] bytes, final int offset, final int bytesPending) {
		if (isFinished() || bytesPending <= 0 || closed) {
			return 0;
		}
		int allowed = computeAllowance(bytesPending);
		int bytesWritten = this.inner.write(bytes, offset, allowed);
		recordBytes(bytesWritten);
		return bytesWritten;
	}

	private final Runnable timeoutTask = new FlagFlushTask(this);

	@Override
	public String toString() {
		return inner + " (Shaped)";
	}

	static void setClosed(ShapedStream stream, boolean closed) {
		stream.closed = closed;
	}

	static Callback2 getPendingPacket(ShapedStream stream) {
		return stream.pendingPacket;
	}

	static boolean isClosed(ShapedStream stream) {
		return stream.closed;
	}
}
