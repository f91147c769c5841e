/*
 * Task that calls start on the given ListenSession when it is run.
 */
package prirono.stream;

public class ListenSessionStartTask implements Runnable {
	final ListenSession pullReceiver;
	ListenSessionStartTask(ListenSession pullReceiver) {
		this.pullReceiver = pullReceiver;
	}
	public void run() {
		pullReceiver.start();
	}
}
