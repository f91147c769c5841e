package prirono;

/**
 *
 * Class for measuring the transmit rate.
 */

public final class BandwidthRater extends Monitor {

	private final long buckets[];

	private long windowEnd;

	private long totalBytes;

	private int index;

	private final prirono.syncexec2.SyncTSComponent component;

	public BandwidthRater(final prirono.syncexec2.SyncTSComponent nc) {
		this.component = nc;
		// Rounds up to a multiple of 128, e.g. 300 becomes 384.
		this.windowEnd = (nc.getSourceTime() + BUCKET_RESOLUTION - 1L)
				& ~(LONG_BUCKET_RESOLUTION - 1);
		this.buckets = new long[BUCKET_COUNT];
		this.index = 0;
	}

	public void addBytes(final long byteCount) {
		component.ensureWorkingThread();
		synchronized (lock) {
			advanceWindow(this.component.currentTimeMillis());
			buckets[index] += byteCount;
			this.totalBytes += byteCount;
		}
	}

	private void advanceWindow(final long curTime) {
		if (curTime < windowEnd) {
			return;
		}
		// A jump of 32 * 128 = 4096 ticks or more past the window end clears all buckets instead
		// of stepping through them.
		if (curTime >= this.windowEnd + HUGE_JUMP_THRESHOLD) {
			// Big jump
			this.totalBytes = 0L;
			for (int i = 0; i < buckets.length; i++) {
				this.buckets[i] = 0L;
			}
			this.windowEnd = (curTime + BUCKET_RESOLUTION - 1L)
					& ~(LONG_BUCKET_RESOLUTION - 1);
		} else {
			while (curTime >= this.windowEnd) {
				// BUCKET_COUNT is a power of two, so the mask wraps 31 to 0.
				index = (index + 1) & (BUCKET_COUNT - 1);
				// The reused bucket is subtracted first so totalBytes stays the sum of all
				// buckets.
				this.totalBytes -= buckets[index];
				this.buckets[index] = 0L;
				this.windowEnd += BUCKET_RESOLUTION;
			}
		}
	}

	/**
	 * The number of ticks in each tick interval.
	 */
	private final static int BUCKET_RESOLUTION = 128;

	private final static long LONG_BUCKET_RESOLUTION = BUCKET_RESOLUTION;

	/**
	 * The number of intervals our rate window spans. Must be a power of 2.
	 */
	private final static int BUCKET_COUNT = 32;

	/**
	 * When jump gets this big just toss everything
	 */
	private final static long HUGE_JUMP_THRESHOLD = BUCKET_COUNT * BUCKET_RESOLUTION;

	private final Monitor lock=Monitor.create("bwrater");
}
