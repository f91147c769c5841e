/*
 * Runnable that schedules the stored callback at the current time of the owning socket system's
 * timer.
 */
package prirono;

public class ResultDeliverer implements Runnable {
	final SocketSystem owner;
	public void run() {
		callback.scheduleAt(owner.timer.currentTime());
	}

	ResultDeliverer(SocketSystem owner0, Schedulable callback1) {
		this.owner = owner0;
		this.callback = callback1;
	}

	private final Schedulable callback;

}
