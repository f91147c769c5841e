/*
 * Runnable that pushes the tracker's history to the tracker's own source, on behalf of that
 * tracker.
 */
package prirono;

public class DispatchTask2 implements Runnable {
	final TimestampTracker target;

	@Override
	public void run() {
	    TimestampTracker.getSource(this.target).push(this.target, TimestampTracker.getHistory(this.target));
	}

	DispatchTask2(TimestampTracker scheduler) { this.target = scheduler; }
}
