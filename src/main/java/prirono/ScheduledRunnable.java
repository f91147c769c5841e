/*
 * Wraps a task so its schedule on a component can be tracked and cancelled. started records a
 * pending schedule: run clears it before running the task, and cancelSchedule unschedules the task
 * while one is pending. register sets cancelled permanently, after which schedule and
 * scheduleIfLater do nothing.
 */
package prirono;

import prirono.syncexec2.CompletableBase;
import prirono.syncexec2.SyncStatus;
import prirono.syncexec2.SyncTSComponent;

/**
 * Runnable whose scheduling on a component can be cancelled.
 */
public class ScheduledRunnable extends CompletableBase implements
        Runnable {

	@Override
	public final void register(final SyncStatus rd) {
		this.cancelled = true;
		cancelSchedule();
	}

	private boolean started;
	private boolean cancelled;
	private final Runnable task;

	public final void cancelSchedule() {
		// Must be called on the component's working thread. With no pending schedule it does
		// nothing.
		this.component.ensureWorkingThread();
		if (this.started) {
			this.started = false;
			Assert.confirm(this.component.unschedule(this));
		}
    }

    @Override
    public final void run() {
        // A run with no recorded schedule fails this assertion, so the task runs only through
        // schedule or scheduleIfLater.
        Assert.confirm(this.started);
        this.started = false;
        this.task.run();
    }

    @Override
    public final String toString() {
        return "ScheduleableRunnable(" + task + ")";
    }

    /**
     * Schedules task unless task is currently scheduled for an earlier time.
     */
    public boolean scheduleIfLater(final long delay) {
        boolean result = false;
        // For example, at time 1000 with delay 500, a task already due at 3000 is moved to 1500
        // and true is returned. One due at 1200 is left alone and false is returned.
        if (!this.cancelled && this.component.getScheduledTime(this) > this.component.currentTimeMillis() + delay) {
            this.component.scheduleAfterDelay(delay, this);
            this.started = true;
            result = true;
        }
        return result;
    }

    public final void schedule(final long delay) {
        if (!this.cancelled) {
            this.component.scheduleAfterDelay(delay, this);
            this.started = true;
        }
    }

    public ScheduledRunnable(final SyncTSComponent currentThread,
            final Runnable task1) {
        this.component = currentThread;
        this.task = task1;
    }

    private final SyncTSComponent component;
}
