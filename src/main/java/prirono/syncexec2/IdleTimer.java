/*
 * Times one component's sleep cycle as a three-state machine: beginSleep moves TRANSIT to IDLE and
 * sets a deadline, beginIdle moves IDLE to BLOCK, and endSleep returns to TRANSIT, splitting the
 * time slept among the statistics channels opened in the constructor. Times come from the
 * component's clocks, and the static accessors let IdleTimerTask read and update the shared wake
 * times.
 */
package prirono.syncexec2;

import prirono.Assert;
import prirono.IdleTracker;
import prirono.ScopedConnector;
import prirono.Schedulable;

final public class IdleTimer implements IdleTracker, TimerControl {
	
	private SyncTSComponent component;
	
	/** Ticker run through the connector scope */
	private final Runnable ticker = new IdleTimerTask(this);

	/** Before actually going to sleep we have to remember a few things */
	private long startTime = -1, lastWakeTime = -1, lastTime = -1, idleStart = -1;

	/** Here things expire */
	private long deadline = 3155695200000L;
	
	/** We start in transit state */
	private int state = TRANSIT;
	
	private static final int IDLE = 0;
	private static final int BLOCK = 1;
	private static final int TRANSIT = 2;

	private Schedulable 	workInterval,
			waitOverhead, // How much wait over deadline
			idleStat, 
			wakeupWaitStat, 
			wakeupNotifyStat,
			wakeupWaitNotifyStat, 
			workStat;

	public IdleTimer(SyncTSComponent c, ScopedConnector ms, boolean make) {
		component = c;
		ms.runDeferred(ticker);

		// With make set, 32 is added to the flags of the two top-level channels only.
		long createFlags = make ? 32 : 0;

		workInterval = ms.openChannel("workinterval", 0x100000024L | createFlags, 0L);
		waitOverhead = ms.openTunnel("waitoverhead2", 0x100000004L | createFlags);
		
		// Create wait stats
		ScopedConnector ms2 = ms.newScope("time");
		long flags = 52L;
		idleStat 				= ms2.openChannel("idle", flags, 0L);
		wakeupWaitStat 			= ms2.openChannel("wakeup_wait", flags, 0L);
		wakeupNotifyStat 		= ms2.openChannel("wakeup_notify", flags, 0L);
		wakeupWaitNotifyStat 	= ms2.openChannel("wakeup_wait_notify", flags, 0L);
		workStat 				= ms2.openChannel("work", flags, 0L);
	}

	static long getLastTime(IdleTimer timer) {
		return timer.lastTime;
	}
	

	/** Beginning of a wait loop - after having done sending of an update */
	@Override
	public void beginIdle() {
		// Only the first call after beginSleep counts; a later call, or a call in any other state,
		// leaves idleStart unchanged.
		if (state != IDLE)
			return;
		
		state = BLOCK;
		
		// Remember that we begin to block
		idleStart = workTime();
	}
	
	
	
	@Override
	public void endSleep() {
		if (state != IDLE && state != BLOCK)
			Assert.checkAssertion(false, "State was "+state);
		long newTime = currentTime();
		// Without beginIdle the block starts now, so the whole sleep counts as idle and sleepBlock
		// comes out zero.
		if (state == IDLE)
			idleStart = newTime;
		if (startTime != -1)
			idleStat.scheduleEvery(Math.min(idleStart,deadline)-startTime);
		// Example: idleStart 100, deadline 150 and a wake at 170 give sleepBlock 70, deadlineOver
		// 20 and notifyBlock 20, so 50 goes to wakeup_notify, 0 to wakeup_wait, 20 to
		// wakeup_wait_notify and 70 to waitoverhead2.
		long sleepBlock = 	newTime-idleStart;
		long deadlineOver = Math.max(newTime-deadline,0);
		long notifyBlock = Math.min(deadlineOver, sleepBlock);
		wakeupNotifyStat.scheduleEvery(sleepBlock-notifyBlock);
		wakeupWaitStat.scheduleEvery(deadlineOver-notifyBlock);
		wakeupWaitNotifyStat.scheduleEvery(notifyBlock);
		waitOverhead.scheduleAt(Math.max(sleepBlock,deadlineOver));
		
		// Begin a new cycle
		state = TRANSIT;
		
		// Remember about the time
		lastWakeTime = newTime;
		lastTime = newTime;
	}
	
	
	
	@Override
	public void beginSleep(long initialWait) {
		if (state != TRANSIT)
			Assert.checkAssertion(false, "State was "+state);

		state = IDLE;
		
		startTime = this.currentTime();
		
		/* This is for the cycle after */
		if (lastWakeTime != -1){
			// Skipped on the first cycle, when no wake time has been recorded yet.
			workStat.scheduleEvery(startTime-lastWakeTime);
			workInterval.scheduleAt(startTime-lastTime);
		}
		
		final long Inf = 3155695200000L;
		// A wait of zero means no deadline, so the fixed far-off value is used instead.
		deadline = startTime+(initialWait == 0 ? Inf : initialWait);
	}

	static Schedulable getWorkInterval(IdleTimer timer) {
		return timer.workInterval;
	}

	public long currentTime() {
		return component.now();
	}

	public long workTime() {
		return component.getSourceTime();
	}

	static Schedulable getWorkStat(IdleTimer timer) {
		return timer.workStat;
	}

	static int getState(IdleTimer timer) {
		return timer.state;
	}

	static long getLastWakeTime(IdleTimer timer) {
		return timer.lastWakeTime;
	}
	
	public long waitTime() {
		return component.getTime();
	}

	static void setLastWakeTime(IdleTimer timer, long time) {
		timer.lastWakeTime = time;
	}

}
