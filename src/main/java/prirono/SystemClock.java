package prirono;

/**
 * A system clock.
 */
public class SystemClock implements TimeSource {
	/**
	 * This method implements {@link TimeSource#currentTime()}
	 * 
	 */
	@Override
	public long currentTime() {
		return SystemClock4.wallClockMillis();
	}

	SystemClock() {
	}

	/**
	 * @see prirono.TimeSource#currentTimeMillis()
	 */
	@Override
	public long currentTimeMillis() {
		// Both times come from the same wall clock.
		return currentTime();
	}

	/**
	 * @see prirono.TimeSource#isReady()
	 */
	@Override
	public boolean isReady() {
		// This clock never reports ready.
		return false;
	}
}
