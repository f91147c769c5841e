package prirono.syncexec2;

/**
 * Completes the target operation with a status once a scheduled delay has passed.
 */
public final class ScheduledTask implements Runnable {

  /**
   * The default status the target is completed with.
   */
  public final static SyncStatus noOp = SyncStatus.of(StatusCodes.TIMEOUT);
  private boolean scheduled;
  public final Operation target;
  private SyncTSComponent component;

  @Override
  public final void run() {
    // Once the target is shut down, unschedule is called instead of completing it.
    if (target.isShutdown()) {
      component.unschedule(this);
    } else if (!scheduled) {
      // Set before createCompleter, so a run during it does nothing.
      scheduled = true;
      final SyncStatus task = createCompleter();
      if (task != null) {
        target.withdrawTask(this);
        target.register(task);
      } else {
        // A null completer resets the flag so a later run can try again.
        scheduled = false;
      }
    }
  }

  public ScheduledTask(final Operation target) {
    this.target = target;
  }

  /**
   * Schedules this task to run after the given delay; Integer.MAX_VALUE cancels it instead.
   * @param executionDelay
   */
  public final void schedule(final int executionDelay) {
    // Integer.MAX_VALUE cancels instead of scheduling a delay.
    if (executionDelay == Integer.MAX_VALUE) {
      cancel();
    } else if (!target.isShutdown()) {
      // The component is looked up and this is registered with the target only once. Each later
      // call adds another delayed run.
      if (component == null) {
        component = target.getComponent();
        target.runOrDefer(this);
      }
      component.scheduleAfterDelay((long) executionDelay, (Runnable) this);
    }
  }

  public final void cancel() {
    if (component != null) {
      component.unschedule(this);
      target.withdrawTask(this);
      // Clearing the component makes the next schedule register again.
      component = null;
    }
  }

  /**
   * Returns true once the task has run and completed the target.
   * @return
   */
  public final boolean isScheduled() {
    return scheduled;
  }

  /**
   * Returns the status to complete the target with, or null to leave the target as it is.
   * @return
   */
  protected SyncStatus createCompleter() {
    return noOp;
  }
}
