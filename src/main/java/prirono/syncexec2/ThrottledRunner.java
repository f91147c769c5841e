package prirono.syncexec2;

import prirono.collect.util.CircularArrayList;

/**
 * Runs blocking operations one at a time and queues the others
 */
public final class ThrottledRunner extends LifecycleComponent implements Runnable {

  /** Number of running operations */
  int activeCount;

  /** Waiting tasks */
  final CircularArrayList pendingQueue = new CircularArrayList();

  /** Scheduling task */
  private final Runnable timeoutTask = new FlagResetTask(this);

  /** Task run when a started operation finishes */
  private final Runnable finishTask = new RetryTask(this);

  /** Whether the timeout task is scheduled */
  boolean scheduled;

  /**
   * Schedules or cancels only when the state changes, so repeated calls with the same state do
   * nothing.
   */
  private void updateSchedule(boolean state) {
    if (scheduled != state) {
      if (state)
        component.scheduleAfterDelay(200L, timeoutTask);
      else
        component.unschedule(timeoutTask);
      scheduled = state;
    }
  }

  /** Create a throttled queue for a schedulable chain */
  public ThrottledRunner(SyncTSComponent owner) {
    super(owner);
  }

  /** Drain pending tasks before shutdown */
  @Override protected void onPrepare() {
    updateSchedule(false);
    // Queued operations are completed with defaults before the queue is cleared.
    ChildrenUtil.completeAllDefault(pendingQueue);
    pendingQueue.clear();
  }

  /** Start the next waiting task that is not shut down */
  private void drainQueue() {
    if (isShutdown()) return;
    for (;;) {
      if (pendingQueue.isEmpty()) {
        updateSchedule(false);
        return;
      }
      BlockingOperation nextOp = (BlockingOperation) pendingQueue.removeFirst();
      // Operations that shut down while queued are dropped without being started.
      if (nextOp.isShutdown()) continue;
      runTask(nextOp);
      return;
    }
  }

  /** Submit the given task */
  public void submit(BlockingOperation task) {
    // A task that is already shut down is ignored. A runner that is shut down shuts the task down.
    // Only one task runs at a time; the rest are queued.
    if (task.isShutdown()) return;
    else if (isShutdown())
      task.requestShutdown();
    else if (activeCount != 0) {
      pendingQueue.addLast(task);
      updateSchedule(true);
    } else {
      runTask(task);
    }
  }

  /** Begin the task now */
  private void runTask(BlockingOperation op) {
    // The timeout task stays scheduled only while others are waiting.
    updateSchedule(pendingQueue.isEmpty() == false);
    activeCount++;
    op.start();
    // The finish task runs when the operation shuts down, or at once if it already has.
    op.runOrDefer(finishTask);
  }

  /** Run from the selector's queue: starts the next waiting task, as the timeout task does. */
  @Override public void run() {
    drainQueue();
  }

  /** Start the next waiting task of the given runner */
  static void runNext(ThrottledRunner runner) {
    runner.drainQueue();
  }

  /** The scheduling task of the given runner */
  static Runnable getTimeoutTask(ThrottledRunner runner) {
    return runner.timeoutTask;
  }
}
