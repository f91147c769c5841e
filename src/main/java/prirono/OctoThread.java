package prirono;

import prirono.platform.Platform;

/** This class encapsulates a reusable thread.
 * 
 *
 */
public final class OctoThread extends Thread {
  /**
   * Waits up to 30 s for work. If none has been assigned when the wait ends, the thread sets state
   * 2 and exits. pool.release() always runs on exit, even after errors.
   */
  public void run() {
    try {
      lastTimestamp = Platform.get().getTime();
      try {
        Platform.get().setThreadActive(true);
      } catch (Throwable t) {
        System.err.println("In octothread (0): "+SystemClock4.stackTraceOf(t));
      }
	  for (;;) {
	    synchronized (lock) {
	      if (state == 0) {
	        try {
	          lock.wait(30000); // Waits 30 secs for more work to be issued
	        } catch (InterruptedException e) {
	          System.err.println("Unexpected interrupt in OctoThread: "+e);
	        }
	      }
	      // State 2 makes assignWork() refuse this thread from here on.
	      if (state != 1) {
	        state = 2;
	        break;
	      }
	    }
	    try {
	      currentWork.execute();
	    } catch (Throwable t) {
	      // Log exception
	      Throwable tt = t;
	      // This exception may have been caught by initializers or statics
	      if (tt instanceof ExceptionInInitializerError)
	        tt = tt.getCause();
	      
	      Logger.logFull(tt, "Caught on toplevel in reusablethread "+OctoThread2.getCurrentThreadName(), 5, "octothread");
	      currentWork.reportException(tt);
	    }
	    if (interrupted())
	      Logger.logFull((Object) "Terminated OctoThread was in interrupted state", (String) null, 5, "octothread");
	    currentWork.enterSleep();
	    // Reset to waiting under the lock before the thread goes back to the pool, so assignWork()
	    // accepts it again.
	    synchronized (lock) {
	      currentWork = null;
	      state = 0;
	    }
	    if (keepRunning) {
	      // Returned to thread pool
	      pool.retire(this);
	    } else {
	      finishWork();
	    }
	  }
	} catch (Throwable t) {
      System.err.println("In octothread (1): "+SystemClock4.stackTraceOf(t));
    } finally {
      try {
        Platform.get().setThreadActive(false);
      } catch (Throwable t) {
        System.err.println("In octothread (2): "+SystemClock4.stackTraceOf(t));
	  }
	  pool.release(this);
	}
  }

  /** @param work The work the thread should accomplish.
   * @return true if the work was assigned to the thread. */
  boolean assignWork(OctoThread2 work, String myName) {
    boolean result = false;
    synchronized (lock) {
      if (state != 2) {
        if (state != 0)
          Assert.checkAssertion(false, "Not in waiting state");

        result = true;
        setName(myName);
        currentWork = work;
        state = 1;
        lock.notify();
      }
    }
    return result;
  }
  
  /** Marks the thread as finished and wakes it up.
   * 
   */
  void finishWork() {
    synchronized (lock) {
      // Must not be called while work is assigned.
      Assert.checkAssertion(state != 1);
      state = 2;
      lock.notify();
    }
  }

  OctoThread2 currentWork() {
    synchronized (lock) { return currentWork; }
  }

  public long getLastTimestamp() {
    return lastTimestamp;
  }

  /** The last timestamp registered. */
  private long lastTimestamp;

  /** @param newPool Pool that holds this thread. */
  OctoThread(ThreadPool newPool) {
    pool = newPool;
    this.setPriority(newPool.getPriority());
    // A daemon thread, so idle pool threads do not keep the JVM running.
    setDaemon(true);
    state = 0;
  }

  /** Pool to return thread to. */
  private final ThreadPool pool;

  /** The lock for this thread. */
  private final Monitor lock = Monitor.create(this);

  /** Indicates whether the thread should be returned to its originating thread pool. */
  private boolean keepRunning = true;

  private OctoThread2 currentWork;
  
  /** 0: waiting for work, 1: work assigned, 2: finished. */
  private int state;
}
