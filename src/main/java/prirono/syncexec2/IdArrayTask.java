/*
 * Runnable that passes its fixed array of shutdown endpoints to ChildrenUtil.completeArray when
 * run.
 */
package prirono.syncexec2;

public class IdArrayTask implements Runnable {
	final SchedulerWorker owner;
	private final ShutdownEndpoint[] endpoints;

	IdArrayTask(SchedulerWorker owner, ShutdownEndpoint[] endpoints) {
		this.owner = owner;
		this.endpoints = endpoints;
	}


	public void run() {
		ChildrenUtil.completeArray(endpoints);
	}
}
