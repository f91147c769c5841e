/*
 * Runnable that flushes the counters of its worker's component when run.
 */
package prirono.syncexec2;

public class ComponentStopTask implements Runnable {
	
	final SchedulerWorker owner;
	
	public void run() {
		SyncTSComponent.flushCounters(SchedulerWorker.getComponent(owner));
	}

	ComponentStopTask(SchedulerWorker owner) {
		this.owner = owner;
	}
}
