/*
 * Runs execute through its scheduler's component at a fixed priority, with at most one queued run
 * at a time, and skips it once the scheduler has shut down. schedule and cancel must be called on
 * the component's working thread.
 */
package prirono.syncexec2;

import prirono.Assert;

/**
 * scheduled is true while a run is queued; cancelled is true when that queued run should be
 * skipped.
 */
public abstract class ScheduledAction implements Runnable, OctoThread2 {
	private final Operation scheduler;
	private boolean scheduled;
	protected abstract void execute();
	private boolean cancelled;
	private final int priority;
	public final boolean isPending() {
		return scheduled && !cancelled;
	}

	public final void cancel() {
		scheduler.getComponent().checkWorkingThread(this);
		this.cancelled = true;
	}
	
	public final void schedule() {
		scheduler.getComponent().checkWorkingThread(this);
		if (!scheduler.isShutdown()) {
			this.cancelled = false;
			// A queued run, even one marked cancelled, is reused rather than queued twice, so
			// cancel then schedule before it fires still gives a single execute.
			if (!this.scheduled) {
				scheduled = true;
				scheduler.getComponent().scheduleWithPriority(priority, this);
			}
		}
	}

	public final void setScheduled(boolean scheduled) {
		if (scheduled) {
			schedule();
		} else {
			cancel();
		}
	}

	public final void run() {
		Assert.checkAssertion(scheduled);
		scheduled = false;
		if (cancelled) {
			cancelled  = false;
		} else if (!scheduler.isShutdown()) {
			execute();
		}
	}
	/**
	 * Executes at once and marks any queued run cancelled, so the dequeued run is skipped and
	 * execute happens only once.
	 */
	public final void runNow() {
		if (!scheduler.isShutdown()) {
			cancel();
			execute();
		}
	}
	
	public ScheduledAction(Operation scheduler) {
		this(scheduler, -1);
	}
	public ScheduledAction(Operation scheduler,int priority) {
		this.scheduler = scheduler;
		this.priority = priority;
	}

}
