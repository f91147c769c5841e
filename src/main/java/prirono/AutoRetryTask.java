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
	// The state is refreshed first so the branches below see the current state.
	owner.refreshState();
	if(ConnectionTask2.getState(owner).isShutDown()) {
		ConnectionTask2.getRetryTimer(owner).stop();
		if(ConnectionTask2.getSession(owner)!=null) {
			ConnectionTask2.getSession(owner).close();
			// The session is cleared so that a later run past shutdown opens a new one.
			ConnectionTask2.setSession(owner,null);
		}
	}
	else if(ConnectionTask2.getState(owner).isSuspended()) {
		// While suspended, the timer is reset unless it is in mode 0.
		if(ConnectionTask2.getRetryTimer(owner).getMode()!=0) ConnectionTask2.getRetryTimer(owner).reset();
	}
	else {
		ConnectionTask2.getRetryTimer(owner).setActive(true);
		// A session is opened only when none exists, and it is watched as soon as it is opened.
		if(ConnectionTask2.getSession(owner)==null)
		{
			ConnectionTask2.setSession(owner,
				ConnectionTask2.getFactory(owner).open(owner.scheduler,
							ConnectionTask2.getTarget(owner),
							ConnectionTask2.getName(owner)));
			ConnectionTask2.watch(owner,ConnectionTask2.getSession(owner));
		}
	}
	final long gt = ConnectionTask2.getRetryTimer(owner).nextRetryTime();
	// Long.MAX_VALUE means no retry is due. The cancel is logged only when atomicDelay reports
	// true.
	if(gt==Long.MAX_VALUE) {
		if(ConnectionTask2.atomicDelay(owner,ConnectionTask2.getRetryTask(owner)))
		{
			Logger.logLevel(ConnectionTask2.getName(owner)+": Cancels automatic retry for",15,"BackgSAuto");
			ConnectionTask2.onCancelled(owner,ConnectionTask2.getRetryTask(owner));
		}
		return;
	}
	final long lt = owner.scheduler.now();
	// Only mode 2 with a retry still in the future is logged.
	if(ConnectionTask2.getRetryTimer(owner).getMode()==2 && gt>lt)
		Logger.logLevel(ConnectionTask2.getName(owner)+
		": We will do an automatic reconnect in time "+
		DurationFormatter.formatDurationLong(gt-lt)+" unless it is canceled in the mean time",
					15,"BackgSAuto");
	ConnectionTask2.schedule(owner,gt,0,ConnectionTask2.getRetryTask(owner));
}

AutoRetryTask(ConnectionTask2 task) {
	super();
	owner = task;
}
}
