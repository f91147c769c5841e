/*
 * Runnable that dispatches the component's runner, labelled main, through
 * SyncTSComponent.dispatchWith. Only when that call returns true does it log that the component
 * shuts down with the runner's status.
 */
package prirono.syncexec2;

import prirono.Logger;

public class MainOperationCompletion implements Runnable {
	final SchedulerWorker owner;

	@Override
	public void run() {
		if (SyncTSComponent.dispatchWith(SchedulerWorker.getComponent(owner), 
			SchedulerWorker.getComponent(owner).runner, "main")) {
			Logger.logLevel((Object) (SchedulerWorker.getComponent(owner)+" shuts down with status "+SchedulerWorker.getComponent(owner).runner.getStatusName()+" because main operation ("+SchedulerWorker.getComponent(owner).runner+") completed with that status"), 15, "syncts");
		}
	}
	
	
	MainOperationCompletion(SchedulerWorker owner) {
		this.owner = owner;
	}
}
