package prirono;

public interface Scheduler2 {
	/**
	 * Enqueues a Runnable to be run.
	 */
	void post(Runnable run);

	/**
	 * Current time on this scheduler's clock.
	 */
	long now();
}
