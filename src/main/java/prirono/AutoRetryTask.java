/*
 * Drives a connection task's automatic retry. Each run first updates the owner from its time
 * requester's status, then finishes, resets or starts the loader to match the request, opening and
 * listening to a proxy task when none exists. It then reads the loader's remaining deadline and
 * either cancels the pending trigger task or schedules it at that deadline. All state lives in the
 * owning ConnectionTask2 and is reached through its static accessors.
 */
package prirono;

import prirono.util.DurationFormatter;

/**
   Keeps the automatic retry of a connection task in line with its state.
*/
public class AutoRetryTask implements Runnable
{
final ConnectionTask2 owner;
	/**
	   Updates the retry timer and session from the current state, then schedules
	   the next automatic retry or cancels it if there is none.
	 */
@Override
public void run() {
	ConnectionTask2.onState(owner, ConnectionTask2.timeRequesterOf(owner).status);
	if(ConnectionTask2.requestOf(owner).isClosed()) {
		ConnectionTask2.loaderOf(owner).finish(false);
		if(ConnectionTask2.currentTaskOf(owner)!=null) {
			ConnectionTask2.currentTaskOf(owner).requestStop();
			ConnectionTask2.setCurrentTask(owner,null);
		}
	}
	else if(!ConnectionTask2.requestOf(owner).isActive()) {
		if(ConnectionTask2.loaderOf(owner).state()!=0) ConnectionTask2.loaderOf(owner).reset();
	}
	else {
		ConnectionTask2.loaderOf(owner).start();
		if(ConnectionTask2.currentTaskOf(owner)==null)
		{
			ConnectionTask2.setCurrentTask(owner,
				ConnectionTask2.timeRequesterOf(owner).openProxy(owner.component,
							ConnectionTask2.retriesOf(owner),
							ConnectionTask2.proxyNameOf(owner)));
			ConnectionTask2.attachListener(owner,ConnectionTask2.currentTaskOf(owner));
		}
	}
	// Long.MAX_VALUE means the loader has no deadline, so the trigger is cancelled rather than
	// scheduled.
	final long gt = ConnectionTask2.loaderOf(owner).remaining();
	if(gt==Long.MAX_VALUE) {
		if(ConnectionTask2.atomicDelay(owner,ConnectionTask2.connectTriggerTaskOf(owner)))
		{
			Logger.logLevel(ConnectionTask2.proxyNameOf(owner)+": Cancels automatic retry for",15,"BackgSAuto");
			ConnectionTask2.onCancelled(owner,ConnectionTask2.connectTriggerTaskOf(owner));
		}
		return;
	}
	final long lt = owner.component.now();
	// The countdown is logged only in loader state 2 and while the deadline still lies in the
	// future.
	if(ConnectionTask2.loaderOf(owner).state()==2 && gt>lt)
		Logger.logLevel(ConnectionTask2.proxyNameOf(owner)+
		": We will do an automatic reconnect in time "+
		DurationFormatter.formatDurationLong(gt-lt)+" unless it is canceled in the mean time",
					15,"BackgSAuto");
	ConnectionTask2.scheduleDelayed(owner,gt,0,ConnectionTask2.connectTriggerTaskOf(owner));
}

AutoRetryTask(ConnectionTask2 task) {
	super();
	owner = task;
}
}
