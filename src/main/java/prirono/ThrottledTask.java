package prirono;

import prirono.syncexec2.Operation;
import prirono.syncexec2.SyncTSComponent;

public abstract class ThrottledTask implements Runnable {
  boolean scheduled;
  boolean cancelled;

  final SyncTSComponent component;

  final Operation executor;

  final Monitor lock;

  ThrottledTask(final Operation executor, final Monitor lock) {
    this.component = executor.getComponent();
    this.executor = executor;
    this.lock = lock;
  }

  abstract void execute();

  abstract void finish();

  /**
   * Schedules this task unless it is already scheduled.
   */
  final void schedule() {
    // scheduled takes the result of scheduleMT, so a call that failed to schedule can be tried
    // again.
    if (!scheduled)
      scheduled = component.scheduleMT(this);
  }

  abstract void prepare();

  @Override
  public final void run() {
    // Returning here leaves scheduled set, so schedule() queues nothing more. prepare and finish
    // run outside the lock.
    if (executor.isShutdown() || cancelled)
      return;
    prepare();
    synchronized (lock) {
      // This flag is cleared under the lock before execute, so a schedule() during execute queues
      // another run.
      scheduled = false;
      execute();
    }
    finish();
  }
}
