package prirono.syncexec2;

import prirono.Assert;

/**
 * cancelled is true while a run is queued; scheduled is true when that queued run should be
 * skipped.
 */
public abstract class ScheduledAction implements Runnable, OctoThread2 {
	private final Operation scheduler;
	private boolean cancelled;
	protected abstract void execute();
	private boolean scheduled;
	private final int priority;
	public final boolean isPending() {
		return cancelled && !scheduled;
	}

	public final void cancel() {
		scheduler.getComponent().checkWorkingThread(this);
		this.scheduled = true;
	}
	
	/**
	 * Queues at most one run; a repeated call only clears the skip mark.
	 */
	public final void schedule() {
		scheduler.getComponent().checkWorkingThread(this);
		if (!scheduler.isShutdown()) {
			this.scheduled = false;
			if (!this.cancelled) {
				cancelled = true;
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

	/**
	 * Must only be called from the queue. It consumes a skip mark, and otherwise executes only
	 * while the scheduler is running.
	 */
	public final void run() {
		Assert.checkAssertion(cancelled);
		cancelled = false;
		if (scheduled) {
			scheduled  = false;
		} else if (!scheduler.isShutdown()) {
			execute();
		}
	}
	/**
	 * Marks any queued run to be skipped, then executes directly.
	 */
	public final void runNow() {
		if (!scheduler.isShutdown()) {
			cancel();
			execute();
		}
	}
	
	public ScheduledAction(Operation scheduler) {
		// -1 is the default priority.
		this(scheduler, -1);
	}
	public ScheduledAction(Operation scheduler,int priority) {
		this.scheduler = scheduler;
		this.priority = priority;
	}

}
