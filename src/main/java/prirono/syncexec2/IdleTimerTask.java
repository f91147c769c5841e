/*
 * Runnable that IdleTimer hands to its connector scope; between cycles (state TRANSIT) it records
 * the work time since the last wake and moves the wake time to now, leaving lastTime unchanged.
 */
package prirono.syncexec2;

import prirono.Assert;

public class IdleTimerTask implements Runnable {

	final IdleTimer timer;

	IdleTimerTask(IdleTimer timer){
		this.timer = timer;
	}


	@Override
	public void run() {

		if (IdleTimer.getState(timer) != 2)
			Assert.checkAssertion(false, "State was "+IdleTimer.getState(timer));

		long newTime = timer.waitTime();

		if (IdleTimer.getLastWakeTime(timer) != -1){

			IdleTimer.getWorkStat(timer).scheduleEvery(newTime-IdleTimer.getLastWakeTime(timer));
			IdleTimer.getWorkInterval(timer).scheduleAt(newTime-IdleTimer.getLastTime(timer));

			IdleTimer.setLastWakeTime(timer, newTime);
		}
	}
}
