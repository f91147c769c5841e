package prirono.syncexec2;

import prirono.Assert;
import prirono.Logger;
import prirono.Monitor;
import prirono.collect.util.HashArraySet;
import prirono.collect.util.HashObjectSet;
import prirono.collect.util.IIterator;

/** Event representing the condition where we're done with our tasks */
public class SyncShutdownHandler extends StatusComponent implements ShutdownEvent, Preventable {

  /** Tasks deferred until the shutdown has completed */
  private HashArraySet blockedTasks = new HashArraySet(7);

  /** Tasks to run when the shutdown completes */
  private HashArraySet completionTasks = new HashArraySet(7);

  /** How many times we've blocked for completion */
  private int blockCount = 0;

  /** The ids of the current blockers */
  private final HashObjectSet pendingIds = new HashObjectSet();

  /** The lock to protect the data here */
  protected final Monitor lock;


  /**
   * Return the status of this operation. Not to be used to test for shutdown. Used to get the reason for the shutdown
   */
  @Override
  public final String getStatusName() {
    // Read under the lock so the status name is consistent with concurrent shutdown.
    synchronized(lock) {
      return super.getStatusName();
    }
  }

  /** Execute any deferred tasks once this event is shutdown and nothing blocks it */
  private void runPendingTasks() {
    // Take the deferred tasks and null the field under the lock, then run them outside it. This
    // makes them run at most once, and lets them call back into this handler. Any runOrDefer that
    // arrives later sees null and runs its task at once.
    HashArraySet tasks;
    synchronized(lock) {
      // Deferred tasks wait while any blocker holds a count, including the completion phase of
      // applyStatus.
      if (!isShutdown() || blockCount > 0) return;
      if (blockedTasks == null) return;
      tasks = blockedTasks;
      blockedTasks = null;
    }
    IIterator it = tasks.nodeIterator();
    while (it.hasNext2())
      ((Runnable) it.next()).run(); // Run outside the lock
  }

  /** Construct the shutdown handler */
  public SyncShutdownHandler(Monitor lock) {
    super();
    this.lock = lock;
  }

  /** Prevent the expression from shutting down */
  public final boolean blockShutdown(Object id) {
    synchronized(lock) {
      // Returns false once shut down, and then the count is not raised. Only a true result should
      // be paired with allowShutdown. A duplicate id is logged, but the count is still raised.
      if (isShutdown()) return false;
      blockCount++;
      if (!pendingIds.add(id)) Assert.logAssertion(false, "id exists: " + id);
      return true;
    }
  }

  /** Update the status to another running status */
  protected final int setStatus(int status) {
    // Codes that are not running codes are ignored, and the current code is returned unchanged.
    if (!StatusMessages.isRunningCode(status)) {
      Logger.logLevel("Not a running status "+StatusMessages.describe(status), 5, "MTShutdn");
      return this.statusCode;
    }
    synchronized(lock) {
      // The code is replaced only while hasRunningStatus() holds; otherwise the current code is
      // returned.
      if (hasRunningStatus()) {
        int oldStatus = statusCode;
        statusCode = status;
        return oldStatus;
      } else
        return statusCode;
    }
  }

  /**
   * Withdraw a task from the deferred tasks.
   * @param task Task given earlier to runOrDefer
   * @return false if the deferred tasks have already been run
   */
  @Override
  public final boolean withdrawShutdownTask(Action task) {
    synchronized(lock) {
      // Returns true whenever the deferred tasks have not yet run, even if the task was never
      // present.
      if (blockedTasks != null) {
        blockedTasks.removeKey(task);
        return true;
      } else
        return false;
    }
  }

  /**
   * Returns null if not yet shutdown If shutdown but without status, return StatusMessages.NO_ERROR If status is
   * present, return an error.
   */
  @Override
  public final Object getReason() {
    synchronized(lock) {
      return super.getReason();
    }
  }

  /** Update the status and execute possible pending tasks */
  @Override
  protected final boolean applyStatus(int status, Object info) {
    // Codes that are not error codes are replaced by 40025, so a shutdown always carries an error
    // code.
    if (!StatusMessages.isErrorCode(status)) {
      Logger.logLevel("Not a shutdown status " + StatusMessages.describe(status), 5, "MTShutdn");
      status = 40025;
    }

    synchronized(lock) {
      // Only the first shutdown proceeds; every later call returns false.
      if (isShutdown())
        return false;

      // The hook runs under the lock and may already have shut this down, which is checked next.
      Object oldStatus = prepareShutdown(status, info);

      if (isShutdown()) {
        // Another thread caught a shutdown
        if (completionTasks == null) // Must have done completion
          return true;
      } else {
        Assert.logAssertion(
          (oldStatus != StatusCodes.NO_ERROR) == (info != StatusCodes.NO_ERROR));

        // Set shutdown flag but possibly retain old status
        setStatus(status, oldStatus);
      }

      getStopReason();
      // The extra count holds the deferred tasks back while the completion tasks run outside the
      // lock. It is released at the decrement below.
      blockCount++; // Keeps the deferred tasks from running during completion
    } // Leave lock
    // Completion tasks run outside the lock, so they may call back into this handler.
    fireCompletion(stopReason);
    synchronized(lock) {
      blockCount--;
    }

    afterShutdown();

    // Now do deferred tasks in any thread
    runPendingTasks();
    return true;
  }

  /**
   * Called under the lock before the shutdown status is set
   * @return the reason to be stored with the status
   */
  protected Object prepareShutdown(int status, Object info) {
    return info;
  }

  /** Called after the completion tasks have run */
  protected final void afterShutdown() {
  }

  /** Construct the shutdown handler with its own lock */
  public SyncShutdownHandler() {
    lock = Monitor.create(this);
  }

  /** Run all pending completion tasks */
  protected final void fireCompletion(SyncStatus reason) {
    HashArraySet tasks;
    synchronized(lock) {
      // Completion tasks run at most once, because the set is nulled under the lock.
      if (completionTasks == null) return;
      tasks = completionTasks;
      completionTasks = null;
      stopReason = reason;
    }
    IIterator it = tasks.nodeIterator();
    while (it.hasNext2())
      ((Action) it.next()).run();
  }

  /** Defer a task until this event is shutdown, or run it at once if that has already happened */
  @Override
  public final boolean runOrDefer(Action task) {
    synchronized(lock) {
      // Returns true if the task was deferred. Returns false if it already ran here, in the
      // calling thread.
      if (blockedTasks != null) {
        blockedTasks.addKey(task);
        return true;
      }
    }
    task.run();
    return false;
  }

  /** Check if the deferred tasks have been run, which happens once this event is shutdown */
  @Override
  public final boolean isIdle() {
    // Read without the lock.
    return blockedTasks == null;
  }

  /** Permit the library to shutdown again */
  public final void allowShutdown(Object id) {
    synchronized(lock) {
      // An unknown id is only logged, and the count is still lowered. The count never drops below
      // zero.
      if (!pendingIds.remove(id))
        Assert.logAssertion(false, "id did not exists when allowing: " + id);
      if (blockCount <= 0) {
        Logger.logLevel("Cannot allow shutdown", 5, "MTShutdn");
        return;
      }
      blockCount--;
    }
    // Releasing the last block may run the deferred tasks in this thread.
    runPendingTasks();
  }
}
