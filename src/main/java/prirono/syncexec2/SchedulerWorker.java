package prirono.syncexec2;

import prirono.Assert;
import prirono.Logger;
import prirono.OctoThread2;
import prirono.QualifiedName;
import prirono.Schedulable;
import prirono.SystemClock4;
import prirono.collect.util.CircularArrayList;
import prirono.collect.util.IIterator;
import prirono.platform.Platform;
import prirono.util.CharArray;
import prirono.util.CharsetUtil;
import prirono.util.TaskFactory;

/**
 * Thread that runs the tasks of one component in slices, waiting between slices.
 */
public final class SchedulerWorker extends OctoThread2 {

  /** Component using this thread */
  final SyncTSComponent component;

  /** Internal flag indicating waiting was done last time */
  boolean awaitingWakeup = false;

  /** Due time of the last timed task run */
  long waitStart = 0;

  /** Maximal lateness */
  long maxLateness = 0;

  /** Largest delay of a timed task since the last wait */
  long maxDelay = 0;

  /** Reused list of tasks to run in this slice */
  final CircularArrayList toRunNow = new CircularArrayList(32);

  /** Next time we must wake up */
  long nextWakeTime = 0;

  /**
   * Calculate delay until next task is ready. Returns -Long.MAX_VALUE + 1 if tasks are ready to run now and
   * -Long.MAX_VALUE if the thread should end
   */
  long computeNextDelay() {
    // Result values: -Long.MAX_VALUE + 1 means run a slice now. -Long.MAX_VALUE means the thread
    // ends. 0 means no timed task is pending. A positive value is the delay to the next timed
    // task.
    component.idling = false;
    boolean baseTimeExpired;

    // Update baseTime and remember whether it was refreshed
    if (component.startedCount >= SyncTSComponent.getLastTime(component)) {
      SyncTSComponent.refreshBaseTime(component);
      SyncTSComponent.setLastTime(component, component.startedCount + SyncTSComponent.getPriority(component));
      baseTimeExpired = true;
    } else
      baseTimeExpired = false;

    // Update statistics after a wait
    if (awaitingWakeup) {
      // Before a wait, lastTime was set to startedCount, so this path always refreshes baseTime.
      Assert.logAssertion(baseTimeExpired);
      SyncTSComponent.getTimerControl(component).endSleep();
      awaitingWakeup = false;
      // Lateness is baseTime minus the planned wake time. Example: planned 1000, woke at 1003,
      // giving 3.
      if (nextWakeTime != 0)
        maxLateness = Math.max(maxLateness, component.baseTime - nextWakeTime);
    }
    if (waitStart != 0) {
      // Delay is how far past its due time the last timed task ran.
      long delay = component.baseTime - waitStart;
      maxDelay = Math.max(maxDelay, delay);
      waitStart = 0;
    }

    // Always catch up with tasks currently waiting in minor queues, the immediate queue first
    // while running (after shutdown it is drained below, in its turn)
    if (!component.isShutdown() && !component.immediateQueue.isEmpty()) toRunNow.add(component.immediateQueue);
    if (!component.readyQueue.isEmpty()) toRunNow.addAllFrom(component.readyQueue);

    if (!component.pendingQueue.isEmpty()) {
      toRunNow.addAllFrom(component.pendingQueue);
    }

    // A delayed task is taken only when nothing else is ready, one per slice.
    if (toRunNow.isEmpty() && !component.delayedQueue.isEmpty())
      toRunNow.add(component.delayedQueue.poll());

    // After shutdown, pick up the remaining work
    if (toRunNow.isEmpty() && component.isShutdown()) {
      // After shutdown, leftovers are drained one kind per call, in order: result cache, attached
      // queue, immediate queue, event queue. When none remain, the thread ends.
      if (!component.resultCache.isEmpty()) {
        ShutdownEndpoint[] endpoints = new ShutdownEndpoint[component.resultCache.size()];
        component.resultCache.values(endpoints);
        component.resultCache.clear();
        toRunNow.add(new IdArrayTask(this, endpoints));
      } else if (component.attached != null && !component.attached.hasShutdown()) {
        toRunNow.add(TaskFactory.createRegistryStopTask(component.attached));
      } else if (!component.immediateQueue.isEmpty())
        toRunNow.add(component.immediateQueue);
      else {
        if (SyncTSComponent.getEventQueue(component) != null && !SyncTSComponent.getEventQueue(component).isClosed()) {
          toRunNow.add(TaskFactory.createRegistryStopTask(SyncTSComponent.getEventQueue(component)));
        } else
          return -Long.MAX_VALUE;
      }
      if (toRunNow.isEmpty())
        return -Long.MAX_VALUE + 1;
    }

    long goal;
    // A task could be found to run now
    if (!toRunNow.isEmpty()) {
      component.sliceCount++;
      goal = -Long.MAX_VALUE + 1;
    }
    // Nothing more to do but wait for new immediate tasks or more timed tasks
    else {
      if (!baseTimeExpired)
        SyncTSComponent.refreshBaseTime(component);

      if (component.timedQueue.isEmpty()) {
        nextWakeTime = 0;
        goal = 0;
      } else {
        // The first value is the earliest due time.
        nextWakeTime = (Long) component.timedQueue.firstValue();

        // We don't need to wait
        if (nextWakeTime <= component.baseTime) {
          component.sliceCount++;
          return -Long.MAX_VALUE + 1;
        } else
          goal = SystemClock4.checkPositive(nextWakeTime - component.baseTime);
      }
      component.lastTask = null;
      component.taskCount++;
      component.idling = true;
      component.sliceClock.scheduleAt(component.sliceCount);

      // The statistics are reported and reset at every wait.
      approxDelayMetric.scheduleAt(maxDelay);
      waitOverheadMetric.scheduleAt(maxLateness);
      maxDelay = 0;
      maxLateness = 0;

      // Setting lastTime to startedCount forces a baseTime refresh after waking.
      SyncTSComponent.setLastTime(component, component.startedCount);
      awaitingWakeup = true;
      SyncTSComponent.getTimerControl(component).beginSleep(goal);
    }
    return goal;
  }

  /** Runs one task-running thread */
  @Override
  public void execute() {
    Throwable error = null;

    if (component.label != null)
      runTask(component.label);

    Logger.logLevel("Internal thread '" + component.name + "' by developer " +
      component.kind + " started. Native thread id is " + Platform.get().getNativeThreadId(), 15, "syncts");

    // Each thread must map to exactly one component. The entry is removed in the finally block.
    synchronized(SyncTSComponent.getAllComponentsKey()) {
      boolean good = SyncTSComponent.getAllComponents().put(Thread.currentThread(), component) == null;
      Assert.logAssertion(good);
    }

    try {
      // Main call to run executor
      try {
        initialize();
        loopSlices();
      } catch (Throwable collectFirst) {
        error = collectFirst;
        Logger.logFull(collectFirst, "When doing scheduleded work", 5, "syncts");
        // Failure of any component disables everything
        component.immortal = false;
        component.permanent = true;
        CheckStatusBase.setEnabled(false);
        if (error instanceof RuntimeException)
          throw (RuntimeException) error;
        else if (error instanceof Error)
          throw (Error) error;
        else
          throw new RuntimeException(error);
      }
    } finally {
      synchronized(SyncTSComponent.getAllComponentsKey()) {
        SyncTSComponent removed = (SyncTSComponent) SyncTSComponent.getAllComponents().remove(Thread.currentThread());
        boolean good = removed == component;
        Assert.logAssertion(good);
      }

      // A loop that ends without shutdown still shuts the component down, with 40025.
      if (!component.isShutdown())
        {
        Logger.logLevel("Worker thread in "+component+" exits without being shut down", 10, "syncts");

        component.shutdownWithCode(40025);
      }

      // Timed tasks left over are logged only when no stop was requested and the component is not
      // permanent.
      if (!component.stopRequested) {
        try {
          if (!component.permanent) {
            if (!component.timedQueue.isEmpty()) {
              CharArray output = new CharArray();
              for (IIterator it = component.timedQueue.iterator(); it.hasNext2();)
                 output.append(it.next()).appendChar('\n');
              if (!output.isEmpty()) {
                Logger.logFull(output, this + "' is shutdown but has " +
                  component.timedQueue.size() + " things to do in the future", 5, "syncts");
                Logger.logLevel(
                  "Tasks which are not yet completed before " + component.now() +
                    ":\n" + CharsetUtil.format(component.timedQueue, true), 20, "syncts");
              }
            }
          }
        } catch (Throwable unfinished) {
          // Errors propagate; anything else is logged so that cleanup continues.
          if (unfinished instanceof Error)
            throw (Error) unfinished;
          Logger.logFull(unfinished, "When calling exit handlers", 5, "syncts");
        }
      }

      // Final cleanup
      // The single permit is awaited and taken (resume lowers the count); pause gives it back.
      SyncTSComponent.getWorkerPool().awaitResume();
      SyncTSComponent.getWorkerPool().resume();
      component.checkWorkingThread(component);
      Logger.logLevel("Internal thread '" + component.name + "' exits with status " + component.getStatusName(), 15, "syncts");

      // Receives the failure that ended the loop, or null.
      SyncTSComponent.getIdleWaiter(component).onError(error);

      SyncTSComponent.getWorkerPool().pause();

    }
  }

  /** Run the tasks of one slice */
  void runSlice() {
    if (component.monitor != null)
      SyncTSComponent.setWatchdogWarned(component, component.monitor.notifyActivity(component));

    if (component.debugLogCount > 0) {
      CharArray output = new CharArray();
      for (IIterator it = toRunNow.iterator(); it.hasNext2();)
        output.appendText("\n  ").append(it.next());
      Logger.logLevel(this + " starts slice with " + toRunNow.size() +
        " toRunNow tasks:" + output, 20, "syncts");
    }
    // Fixes the cutoff, so that only timed tasks due by the start of the slice run in it.
    component.lastScheduled = component.baseTime;
    // Run all tasks collected for this slice
    while (!toRunNow.isEmpty() && !component.stopRequested) {
      runTask((Runnable) toRunNow.removeFirst());
    }
    // Run all timed tasks that were due at the start of the slice
    while (!component.stopRequested) {
      Long nextBeat = (Long) component.timedQueue.firstValue();

      if (nextBeat != null && nextBeat <= component.lastScheduled) {
        runTask((Runnable) component.timedQueue.pollFirstKey());

        // Recorded so that the next computeNextDelay can measure how late this task ran.
        waitStart = nextBeat;
      } else
        break;
    }
  }

  /**
   * Scheduler loop: computes when tasks should be run, waits until then or until woken, and runs a slice
   */
  private void loopSlices() {
    if (!Platform.get().isSupported()) {
    }
    if (Platform.get().isProfiling())
       new CpuSampler(component.attached);
    for (;;) { // Check if the thread has been told to stop
      if (component.stopRequested)
        break;

      // Run a slice
      toRunNow.clear();
      waiting: for (;;) {
        long goal;
        // The delay is computed and the wait prepared under the source lock. If prepareWait
        // returns true, the delay is computed again. The actual wait happens outside the lock.
        synchronized(component.source) {
          do {
            goal = computeNextDelay();

            // The first value runs a slice; the second ends the thread.
            if (goal == -Long.MAX_VALUE + 1)
              break waiting;
            else if (goal == -Long.MAX_VALUE)
              return;
          } while (SyncTSComponent.getIdleWaiter(component).onRunnableDelayed(component.source, goal));
        }
        // After waking, the loop computes the delay again before running anything.
        SyncTSComponent.getIdleWaiter(component).onTime(goal);
      }
      runSlice();
    }
  }

  /** Initialize this instance */
  void initialize() {
    component.idling = false;
    if (component.monitor != null)
      component.monitor.notifyActivity(component);
    QualifiedName combined = SyncTSComponent.timebaseOf(component).withBase("component");
    component.attached = component.getOrCreateEventQueue().delegateFor(combined);
    component.sliceClock = component.attached.openTunnel("slices", 20L);
    component.startClock = component.attached.openTunnel("waits", 20L);
    component.taskClock = component.attached.openTunnel("tasks", 20L);

    component.attached.runDeferred(new SliceStatsHook(this));
    approxDelayMetric = component.attached.openTunnel("approxdelay", 4294967332L);
    waitOverheadMetric = component.attached.openTunnel("waitoverhead", 4294967332L);

    // The idler must exist before the loop starts, because computeNextDelay uses it.
    SyncTSComponent.setTimerControl(component, new IdleTimer(component, component.attached, true));
    startThread();
  }

  /** Perform the actual startup */
  private void startThread() {
    SyncTSComponent.refreshBaseTime(component);
    // The completion is registered before the runner starts.
    component.runner.runOrDefer(new MainOperationCompletion(this));
    component.runner.start();
  }

  /**
   * Largest delay of timed tasks, reported at each wait
   */
  Schedulable approxDelayMetric;

  /**
   * Lateness of waking up after a wait, reported at each wait
   */
  Schedulable waitOverheadMetric;

  /** Run a single task */
  private void runTask(Runnable cb) {
    // startedCount drives the baseTime refresh in computeNextDelay.
    component.startedCount++;
    component.lastTask = cb;
    if (SyncTSComponent.isWatchdogWarned(component) || component.debugLogCount > 0) {
      Logger.logLevel(this + " will now run '" + cb + "'", 100, "syncts");
      SyncTSComponent.setWatchdogWarned(component, false);
    }
    try {
      cb.run();
    } catch (Throwable t) {
      // Errors end the thread. Anything else is logged and reported, and the slice goes on.
      if (t instanceof Error)
        throw (Error) t;
      Logger.logFull(t, "Caught in " + this + " while running " + cb, 5, "syncts");
      SyncTSComponent.getListener(component).onError(t);
    }
  }

  /** The component of the given worker */
  static SyncTSComponent getComponent(SchedulerWorker worker) {
    return worker.component;
  }

  /** Create the worker operation */
  SchedulerWorker(SyncTSComponent owner) {
    // The thread name is "/" followed by the component name.
    super("/"+owner.name);
    this.component = owner;
  }
}
