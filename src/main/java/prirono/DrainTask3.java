/*
 * While the component reports a positive delay the task reschedules itself after it; otherwise it
 * starts the component if needed.
 */
package prirono;

public class DrainTask3 implements Runnable {
	final TimeSyncComponent owner;

	@Override
	public void run() {
        int delay = TimeSyncComponent.getDelay(this.owner);
		if (delay > 0) TimeSyncComponent.schedule(this.owner, delay, this);
		else TimeSyncComponent.startIfNeeded(this.owner);
	}

	DrainTask3(TimeSyncComponent cs) { this.owner = cs; }
}
