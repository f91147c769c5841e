/*
 * Runs a component's tasks on one worker thread: other threads hand work in through scheduleMT,
 * which adds it to pendingQueue under the source lock and wakes the idle waiter, while code on the
 * worker adds to the immediate, ready, level and timed queues directly. Timed tasks sit in
 * timedQueue keyed by runnable with an absolute due time computed from baseTime, which only
 * updateBaseTime refreshes from the source clock. Instances come from create; startComponent then
 * creates the worker, and register and prepareShutdown lead it toward shutdown. checkWatchdog
 * compares task counters between calls to report, or end by throwing, a worker that stops making
 * progress.
 */
package prirono.syncexec2;

import prirono.Assert;
import prirono.ConnectionManager;
import prirono.DelegatingSyncComponent;
import prirono.EventMarker;
import prirono.HostResolver2;
import prirono.LoggableBase;
import prirono.Logger;
import prirono.Monitor;
import prirono.NetContext;
import prirono.OctoThread2;
import prirono.QualifiedName;
import prirono.Schedulable;
import prirono.ScopedConnector;
import prirono.SessionMarker;
import prirono.TaskExecutor;
import prirono.TimeSource;
import prirono.TimeSource3;
import prirono.collect.util.CircularArrayList;
import prirono.collect.util.Comparators;
import prirono.collect.util.HashMap;
import prirono.collect.util.PooledHashMap;
import prirono.util.CharArray;
import prirono.util.ConfigParser;
import prirono.util.DurationFormatter;
import prirono.util.LevelArray;
import prirono.util.PermitGate;
import prirono.util.TaskFactory;
import prirono.util.TaskQueue;
import prirono.util.TimeFormatter;

public final class SyncTSComponent extends SyncShutdownHandler implements TimeSource3, TimeSource {
    /**
     * Static registry of components and its monitor; here they are only handed out through
     * getAllComponents and getAllComponentsKey.
     */
    private static final Monitor allComponentsKey = Monitor.create("SyncTSComponent.allComponents");
    private static final HashMap allComponents = new HashMap();
    private static final PermitGate workerPool = new PermitGate(1);

    /**
     * Main operation given to startComponent; prepareShutdown schedules a registry stop task for
     * it, and rescheduleWith routes results through it.
     */
    TimedOperation runner;
    Schedulable sliceClock;
    Schedulable startClock;
    Schedulable taskClock;
    Runnable label;
    OctoThread2 workThread;
    private long lastTime;
    /**
     * When set, scheduleMT calls beginIdle on it under the source lock before each hand-over from
     * another thread.
     */
    private TimerControl timerControl; // Optional
    private NetContext clockTimer;
    private ConnectionManager eventQueue;
    private long lastSlices;
    private long lastStarted;
    LoggableBase clock;
    /**
     * immediateQueue takes executeNow at its head and enqueueImmediate at its tail; readyQueue and
     * the levels of delayedQueue take tasks scheduled on the worker; timedQueue maps each runnable
     * to its due time; only pendingQueue is filled from other threads, under the source lock.
     */
    final TaskQueue immediateQueue;
    final PooledHashMap timedQueue;
    final CircularArrayList readyQueue;
    final CircularArrayList pendingQueue;
    final LevelArray delayedQueue;
    long lastOctotime; // assert octotime goes forward
    /**
     * -1 means no reading is cached; currentTime fills it from clock and updateBaseTime clears it
     * again.
     */
    long cachedTime;
    /**
     * Source time at the last updateBaseTime; every timed schedule is an offset from it, and
     * currentTimeMillis and now return it without reading the clock again.
     */
    long baseTime;
    /**
     * Floor for new due times: each timed schedule method lifts a time at or below it to
     * lastScheduled + 1.
     */
    long lastScheduled;
    DelegatingSyncComponent attached;
    boolean stopRequested;
    boolean immortal;
    boolean permanent;
    final HashMap resultCache;
    private int priority;
    private boolean slicing;
    private ErrorListener listener;
    boolean idling;
    long taskCount;
    long sliceCount;
    long startedCount;
    Runnable lastTask;
    private long lastTaskSnapshot;
    /**
     * Budget of verbose scheduling log lines; checkWatchdog sets it to 10 and each logged
     * scheduling call spends one.
     */
    int debugLogCount;
    private boolean watchdogWarned;
    /**
     * Consecutive watchdog checks in which taskCount did not move; any check that sees progress,
     * or runs without complain, resets it.
     */
    private int busyLoops;
    private EventMarker pendingLock;
    final AbstractSyncObject source;
    private Listener2 idleWaiter;
    int kind;
    final HostResolver2 system;
    public final String name;
    private final QualifiedName timebase;
    private final SessionMarker sessionMarker;
    /**
     * From the WatchdogKillsProgram config key, default true; when true, the third stalled check
     * throws even while tasks are still starting.
     */
    private final boolean watchdogKillsProgram;
    final WatchdogThread monitor;

    /**
     * Built on the first call against the system's network manager and reused afterwards.
     */
    public NetContext getClockTimer() {
        if (clockTimer == null) {
            clockTimer = new NetContext(system.getNetworkManager(), this);
        }

        return clockTimer;
    }

    /**
     * Moves the status to 10007 and acts on the value setStatus returns: an error code or an
     * earlier 10007 does nothing, so repeat calls are ignored; 10003, the status before
     * startComponent, shuts down at once with the incoming status; anything else hands a
     * DispatchTask to the worker through scheduleMT.
     */
    @Override
    public void register(final SyncStatus incomingStatus) {
        final int status = setStatus(10007);
        if (!StatusMessages.isErrorCode(status) && status != 10007) {
            Logger.logLevel((Object) (this + " was stopped"), 15, "syncts");
            if (status == 10003) {
                shutdownWith((Status) incomingStatus);
            } else {
                scheduleMT(new DispatchTask(this, incomingStatus));
            }
        }
    }

    /**
     * Does nothing and returns false while the status is 10003 or there is no worker thread. With
     * complain set and taskCount unchanged since the previous call it logs the worker state; only
     * the third stalled call in a row acts further, by throwing or by logging the component as
     * overburdened, and later stalled calls just log until progress resets the count.
     */
    boolean checkWatchdog(final int delta, final boolean complain) {
        boolean watchOn = false;

        if (statusCode != 10003 && workThread != null) {
            // Held while the counters are compared and snapshotted; it is the same lock scheduleMT
            // and wake take.
            synchronized (source) {
                if (complain && taskCount == lastTaskSnapshot) {
                    final String workThreadTrace = workThread.getStatus();

                    Logger.logLevel((Object) (this + " seems to be busy looping.\n" + (sliceCount - lastSlices) + " slices in last " + delta + " ms.\n" + (startedCount - lastStarted) + " tasks started in last " + delta + " ms.\n" + (idling ? "Working thread claims to be idling\n" : "") + "Idler is " + idleWaiter + "\n" + "Last task started is " + lastTask + (workThreadTrace == null ? "" : "\n" + workThreadTrace + "\n(Deobfuscation file: android-sdk-130417A@v313.map)")), 12, "syncts");
                    // Turns on verbose scheduling logs for the next 10 scheduling calls, to show
                    // what is queued after a stall.
                    debugLogCount = 10;
                    if (++busyLoops == 3) {
                        if (startedCount == lastStarted) {
                            final String info = prirono.jvm.Diagnostics.getSystemInfo();
                            Logger.logLevel((Object) ("Watchdog detected an error, so here are all threads:\n" + info), 15, "syncts");
                        }

                        // Throws when no task started since the last check, or always on the third
                        // stall when watchdogKillsProgram is true; otherwise the stall is only
                        // logged.
                        if (startedCount == lastStarted || watchdogKillsProgram) {
                            if (0 != 0) {
                                throw null;
                            }
                            if (workThreadTrace == null) {
                                throw new RuntimeException("Watchdog killed a thread, but no stack trace is available");
                            }

                            // Picks the first frame line, preferring one marked "@+": for the
                            // trace "W\n\tat a.b(X)\n\tat c.d(Y)" the search finds "\n\tat " at 1,
                            // substring(2) is "\tat a.b(X)\n\tat c.d(Y)", and cutting at the first
                            // newline leaves "\tat a.b(X)".
                            int traceBegin = workThreadTrace.indexOf("\n\tat @+");
                            if (traceBegin < 0) {
                                traceBegin = workThreadTrace.indexOf("\n\tat ");
                            }
                            String traceEvent = traceBegin > 0 ? workThreadTrace.substring(traceBegin + 1) : workThreadTrace;
                            // Needed when the frame begins at index 0: traceBegin > 0 fails, the
                            // whole trace is kept, and this drops its leading newline.
                            if (traceEvent.startsWith("\n")) {
                                traceEvent = traceEvent.substring(1);
                            }

                            final int eol = traceEvent.indexOf('\n');
                            if (eol > 0) {
                                traceEvent = traceEvent.substring(0, eol);
                            }

                            throw new RuntimeException("Watchdog killed a thread which was last seen\n   " + traceEvent + "\n(Deobfuscation file: android-sdk-130417A@v313.map)");
                        } else {
                            Logger.logLevel((Object) (this + " seems to be overburdened"), 5, "syncts");
                        }
                    }
                } else {
                    busyLoops = 0;
                }

                // Snapshots are refreshed on every active check, so the next call measures only
                // the interval since this one.
                lastTaskSnapshot = taskCount;
                lastSlices = sliceCount;
                lastStarted = startedCount;
                if (idling) {
                    idleWaiter.onRunnable(source);
                }

                // An idling worker has just been woken; the result tells whether the worker was
                // busy at this check.
                watchOn = !idling;
            }
        }

        return watchOn;
    }

    /**
     * Goes to the head of immediateQueue, ahead of tasks added by enqueueImmediate, which go to
     * the tail.
     */
    public void executeNow(final Runnable t) {
        ensureWorkingThread();
        immediateQueue.addFirst(t);
    }

    @Override
    protected Object prepareShutdown(final int reason, final Object msg) {
        // An immortal component still shuts down here; this is only logged.
        if (immortal) {
            Logger.logLevel((Object) (this + " should be immortal but shuts down now with " + msg), 5, "syncts");
        }

        if (runner != null) {
            // The main operation gets its registry stop task through scheduleMT before the base
            // class prepares the shutdown.
            scheduleMT(TaskFactory.createRegistryStopTask(runner));
        }

        return super.prepareShutdown(reason, msg);
    }

    /**
     * Private, so instances come from create, which supplies a default source and timebase; the
     * status starts at 10003, which isStarted counts as not started, and WatchdogThread.watch runs
     * last, once every field is set.
     */
    private SyncTSComponent(final HostResolver2 system, final String name, final int kind, final AbstractSyncObject source, final QualifiedName timebase) {
        super(source);
        this.immediateQueue = new TaskQueue(true);
        this.timedQueue = new PooledHashMap(Comparators.LONG);
        this.readyQueue = new CircularArrayList(16);
        this.pendingQueue = new CircularArrayList(16);
        this.delayedQueue = new LevelArray(4);
        this.lastOctotime = -1L;
        this.cachedTime = -1L;
        this.attached = null;
        this.stopRequested = false;
        this.immortal = false;
        this.permanent = false;
        this.resultCache = new HashMap(5);
        this.priority = 0;
        this.slicing = false;
        this.listener = new RuntimeErrorHandler(this);
        this.idling = false;
        this.taskCount = 0L;
        this.sliceCount = 0L;
        this.startedCount = 0L;
        this.lastTask = null;
        // Starts at -1 while taskCount starts at 0, so the first watchdog check never counts as a
        // stall.
        this.lastTaskSnapshot = -1L;
        this.debugLogCount = 0;
        this.busyLoops = 0;
        this.pendingLock = null;
        this.source = source;
        // The source object also serves as the idle waiter that scheduleMT, wake and checkWatchdog
        // signal.
        this.idleWaiter = source;
        this.kind = kind;
        this.system = system;
        this.name = name;
        this.timebase = timebase;
        this.sessionMarker = null;
        this.setStatus(10003);
        this.watchdogKillsProgram = ConfigParser.getBoolOr(system.getConfig(), "WatchdogKillsProgram", true);
        this.monitor = WatchdogThread.watch(this);
    }

    /**
     * On the worker it just appends to readyQueue; from any other thread it takes the source lock,
     * returns false once the component is shut down, adds the task to pendingQueue and wakes the
     * idle waiter; every other path returns true.
     */
    public boolean scheduleMT(final Runnable c) {
        boolean result = true;

        if (isOnWorkingThread()) {
            enqueueReady(c);
        } else {
            if (debugLogCount > 0) {
                Logger.logLevel((Object) ("Scheduling(MT) " + c + " in " + name), 148, "syncts");
                --debugLogCount;
            }

            boolean b;
            synchronized(source) {
                if (timerControl != null) {
                    timerControl.beginIdle();
                }
                if (isShutdown()) {
                    Logger.logLevel((Object) ("Someone did a scheduleMT after " + this + " is shutdown: " + c), 10, "syncts");
                    return false;
                }
                pendingQueue.add(c);
                b = idleWaiter.onRunnable(source);
            }

            // Logged outside the lock, and only when onRunnable reported true.
            if (b) {
                Logger.logLevel((Object) ("Scheduled(MT) " + c + " in " + name), 148, "syncts");
            }
        }

        return result;
    }

    public Action toAction(final Runnable c) {
        return new InvokeRunnable(this, c);
    }

    /**
     * A negative level goes straight to readyQueue; zero and above go into delayedQueue at that
     * level.
     */
    public void scheduleWithPriority(final int n, final Runnable task) {
        Assert.requireNonNull(task);
        ensureWorkingThread();
        if (debugLogCount > 0) {
            Logger.logLevel((Object) ("Scheduling " + task + " in " + name), 148, "syncts");
            --debugLogCount;
        }

        if (n < 0) {
            readyQueue.add(task);
        } else {
            delayedQueue.put(n, task);
        }

    }

    // Accessors used by the helper classes of this package
    static void setSlicing(final SyncTSComponent component, final boolean slicing) {
        component.slicing = slicing;
    }

    /**
     * Due time is the later of the absolute time n and baseTime + n2, lifted above lastScheduled:
     * with n 500, baseTime 1000, n2 20 and lastScheduled 900 it is 1020; with lastScheduled 1020
     * it becomes 1021.
     */
    public void scheduleAfterSlices(final long n, final int n2, final Runnable runnable) {
        ensureWorkingThread();
        final long max = Math.max(n, baseTime + n2);
        final long n3 = (max <= lastScheduled) ? (lastScheduled + 1L) : max;
        timedQueue.put(runnable, new Long(n3));
    }

    public void enqueueReady(final Runnable runnable) {
        ensureWorkingThread();
        if (debugLogCount > 0) {
            Logger.logLevel((Object) ("Scheduling " + runnable + " in " + name), 148, "syncts");
            --debugLogCount;
        }
        readyQueue.add(runnable);
    }

    /**
     * Clearing cachedTime makes the next currentTime call read clock afresh.
     */
    private long updateBaseTime() {
        baseTime = source.currentTimeMillis();
        cachedTime = -1L;
        return baseTime;
    }

    static HashMap getAllComponents() {
        return allComponents;
    }

    // Wakes the worker from its wait, so that it computes its next slice again.
    public void wake() {
        synchronized (source) {
            idleWaiter.onRunnable(source);
        }
    }

    public void scheduleSelf() {
        // No worker drains the queues before the start, so the task runs here: it starts the
        // component with itself as the main operation.
        new SelfScheduleTask(this, this).run();
    }

    /**
     * Returns the clock reading cached since the last updateBaseTime; a reading below the previous
     * one is logged with both values but still stored and returned, so backward time is reported,
     * not corrected.
     */
    @Override
    public long currentTime() {
        ensureWorkingThread();
        if (cachedTime < 0L) {
            cachedTime = clock.currentTime();
        }

        if (cachedTime < lastOctotime) {
            final CharArray charArray = new CharArray();
            charArray.append("Octotime went backwards from: " + TimeFormatter.format(lastOctotime) + " (" + lastOctotime + ") to: " + TimeFormatter.format(cachedTime) + "(" + cachedTime + ")");
            clock.writeLogInfo(charArray);
            Logger.logLevel(charArray, 5, "syncts");
        }

        lastOctotime = cachedTime;
        return cachedTime;
    }

    static ConnectionManager getEventQueue(final SyncTSComponent component) {
        return component.eventQueue;
    }

    /**
     * sliceClock gets sliceCount, startClock gets taskCount and taskClock gets startedCount.
     */
    private void recordCounters() {
        sliceClock.scheduleAt(sliceCount);
        startClock.scheduleAt(taskCount);
        taskClock.scheduleAt(startedCount);
    }

    /**
     * Unlike currentTimeMillis, refreshes baseTime from the source before returning it.
     */
    public long getTime() {
        ensureWorkingThread();
        return updateBaseTime();
    }

    static int getPriority(final SyncTSComponent component) {
        return component.priority;
    }

    /**
     * Only logs through checkWorkingThread; the caller carries on either way.
     */
    public void ensureWorkingThread() {
        if (!isOnWorkingThread()) {
            checkWorkingThread(null);
        }
    }

    private void markStopRequested() {
        ensureWorkingThread();
        stopRequested = true;
    }

    /**
     * Starts only from 10003: takes the system's time source as clock, keeps the main operation
     * and creates the SchedulerWorker, which starts only if blockShutdown accepts the component; a
     * second call, or one after shutdown, only logs.
     */
    public void startComponent(final TimedOperation runner) {
        final int status = setStatus(10000);
        if (status != 10003) {
            Logger.logLevel((Object) (this + " is started twice or shutdown already: " + getStatusName()), 5, "syncts");
        } else {
            clock = system.getTimeSource();
            this.runner = runner;
            workThread = new SchedulerWorker(this);
            if (blockShutdown(this)) {
                workThread.start();
            }
        }
    }

    public void scheduleWithCallback(final boolean b, final TaskExecutor taskExecutor, final Action action) {
        final ConditionalRunnable conditionalRunnable = new ConditionalRunnable(this, action);
        final ScheduledCallback scheduledCallback = new ScheduledCallback(this, taskExecutor, conditionalRunnable, action);
        // The callback goes to the worker only when the base class's runOrDefer returns true for
        // the action.
        if (super.runOrDefer(action)) {
            scheduleMT(scheduledCallback);
        }
    }

    static void releaseShutdown(final SyncTSComponent component, final Object o) {
        component.allowShutdown(o);
    }

    public void enqueueImmediate(final Runnable runnable) {
        ensureWorkingThread();
        immediateQueue.addLast(runnable);
    }

    /**
     * Long.MAX_VALUE stands for a runnable with no due time, so callers can compare it with real
     * due times without a null check.
     */
    public long getScheduledTime(final Runnable runnable) {
        final Long n = (Long)timedQueue.get(runnable);
        return (n == null) ? Long.MAX_VALUE : n;
    }

    /**
     * A null source becomes a DefaultSyncObject for the resolver, and a null timebase is the
     * system version with part 5 set to the component name; the shorter overloads pass null for
     * both or for the source.
     */
    public static final SyncTSComponent create(final HostResolver2 hostResolver, final String s, final int n, AbstractSyncObject def, final QualifiedName qualifiedName2) {

        if (def == null) {
           def = new DefaultSyncObject(hostResolver);
        }

        QualifiedName timebase = qualifiedName2;
        if (timebase == null) {
            timebase = hostResolver.getVersion().withPartAt(5, s);
        }

        return new SyncTSComponent(hostResolver, s, n, def, timebase);
    }

    public static final SyncTSComponent create(final HostResolver2 hostResolver, final String s, final int n) {
        return create(hostResolver, s, n, null, null);
    }

    public boolean isScheduled(final Runnable runnable) {
        return timedQueue.containsKey(runnable);
    }

    static PermitGate getWorkerPool() {
        return workerPool;
    }

    /**
     * Negative delays count as 0; a delay above 2592000000 ms goes to Assert.logAssertion and is
     * still scheduled. With baseTime 1000, delay 50 and lastScheduled 1100, 1050 is not above
     * 1100, so the due time is 1101.
     */
    public void scheduleAfterDelay(final long n, final Runnable runnable) {
        ensureWorkingThread();
        if (n > 2592000000L) {
            Assert.logAssertion(false, "Attempt to schedule with a delay of " + DurationFormatter.formatDuration(n));
        }

        final long n2 = (n < 0L) ? 0L : n;
        final long n3 = baseTime + n2;
        final long n4 = (n3 <= lastScheduled) ? (lastScheduled + 1L) : n3;
        timedQueue.put(runnable, new Long(n4));
    }

    public void checkWorkingThread(final Object caller) {
        if (!isOnWorkingThread()) {
            Logger.logLevel((Object) ("Wrong working thread '" + OctoThread2.current().getName() + "' for " + caller + " in synctscomponent " + this), 5, "syncts");
        }
    }

    static long getLastTime(final SyncTSComponent component) {
        return component.lastTime;
    }

    public boolean isOnWorkingThread() {
        return OctoThread2.current() == workThread;
    }

    /**
     * Wraps the operation in an async result task for runner, lets runner run or defer it, and has
     * the operation run or defer a dispatch task tied to it; runner is set only by startComponent.
     */
    public void rescheduleWith(final Operation operation) {
        ensureWorkingThread();
        final Runnable operationTask = TaskFactory.createAsyncResultTask(operation, runner);
        runner.runOrDefer(operationTask);
        operation.runOrDefer(TaskFactory.createDispatchTask(runner, operationTask));
    }

    static void flagStopRequested(final SyncTSComponent component) {
        component.markStopRequested();
    }

    public QualifiedName getTimebase() {
        return timebase;
    }

    static Listener2 getIdleWaiter(final SyncTSComponent component) {
        return component.idleWaiter;
    }

    /**
     * Reuses the cached wrapper while it is alive; otherwise builds one with createFor and caches
     * it, unless a stop was requested, which yields null. A null from createFor is returned but
     * not cached, so the next call tries again.
     */
    public CachedResult getCachedResult(final Transferable resultTransferable) {
        ensureWorkingThread();
        CachedResult resultWrapper = (CachedResult)resultCache.get(resultTransferable);
        if (resultWrapper == null || !resultWrapper.isAlive()) {
            if (stopRequested) {
                resultWrapper = null;
            } else {
                resultWrapper = resultTransferable.createFor(this);
                if (resultWrapper != null) {
                    resultCache.put(resultTransferable, resultWrapper);
                }
            }
        }

        return resultWrapper;
    }

    static boolean isWatchdogWarned(final SyncTSComponent component) {
        return component.watchdogWarned;
    }

    /**
     * Keeps a sooner due time: with baseTime 1000, n 200 and a lower lastScheduled the target is
     * 1200; an entry at 1100 stays, one at 1500 moves to 1200, and an unqueued runnable is added
     * at 1200.
     */
    public void scheduleAtLeast(final long n, final Runnable runnable) {
        ensureWorkingThread();
        final long n2 = baseTime + Math.max(n, 0L);
        long n3 = (n2 <= lastScheduled) ? (lastScheduled + 1L) : n2;
        final Long n4 = (Long)timedQueue.get(runnable);
        if (n4 == null || n4 > n3) {
            timedQueue.put(runnable, new Long(n3));
        }
    }

    public Runnable wrapTask(final Runnable runnable) {
        return new HandlerRunnable(this, runnable);
    }

    static Monitor getAllComponentsKey() {
        return allComponentsKey;
    }

    static boolean registerHookOn(final SyncTSComponent component, final Hook hook, final String s) {
        component.attached.runDeferred(hook);
        return true;
    }

    static boolean checkStatus(final SyncTSComponent component, final int status) {
        return component.statusCode == status;
    }

    /**
     * clock is set only by startComponent, so this and isReady need a started component.
     */
    public boolean isClockReady() {
        return clock.isEnabled();
    }

    /**
     * Returns baseTime without reading the source; getTime and getSourceTime give a fresh reading.
     */
    @Override
    public long currentTimeMillis() {
        ensureWorkingThread();
        return baseTime;
    }

    public Runnable getLastTask() {
        return lastTask;
    }

    @Override
    public boolean isReady() {
        return clock.isReady();
    }

    /**
     * True once the status leaves 10003, whatever state it reaches afterwards.
     */
    public boolean isStarted() {
        return statusCode != 10003;
    }

    public void markImmortal() {
        immortal = true;
    }

    static QualifiedName timebaseOf(final SyncTSComponent component) {
        return component.timebase;
    }

    /**
     * Keeps only the low 32 bits: baseTime 4294967396 gives 100.
     */
    public int getBaseTimeInt() {
        return (int)baseTime;
    }

    static void setTimerControl(final SyncTSComponent component, final TimerControl timerControl) {
        component.timerControl = timerControl;
    }

    /**
     * Built on first use against the system's time server; if the component is already shut down,
     * the new queue is told to shut down at once.
     */
    public ConnectionManager getOrCreateEventQueue() { // Optionally build on demand
        if (eventQueue == null) {
            eventQueue = new ConnectionManager(system.getTimeServer(), this);
            if (super.isShutdown()) {
                eventQueue.requestShutdown();
            }
        }
        return eventQueue;
    }

    static void setLastTime(final SyncTSComponent component, final long lastTime) {
        component.lastTime = lastTime;
    }

    public boolean unschedule(final Runnable runnable) {
        // Removes the runnable from the timed queue. The result is true if it was
        // scheduled.
        return timedQueue.removeValue(runnable) != null;
    }

    static ErrorListener getListener(final SyncTSComponent component) {
        return component.listener;
    }

    public Runnable wrapOnce(final Runnable runnable) {
        return new ComponentRunnable(this, runnable);
    }

    static boolean isSlicing(final SyncTSComponent component) {
        return component.slicing;
    }

    static long refreshBaseTime(final SyncTSComponent component) {
        return component.updateBaseTime();
    }

    static void flushCounters(final SyncTSComponent component) {
        component.recordCounters();
    }

    public HostResolver2 getSystem() {
        return system;
    }

    public long getSourceTime() {
        return source.currentTimeMillis();
    }

    public TimeSource3 timeSource() {
        return source;
    }

    // Kept with the cached results, which the worker completes once the component has shut down.
    public void attach(final Operation operation) {
        // Stored with the operation as both key and value, on the worker thread.
        ensureWorkingThread();
        resultCache.put(operation, operation);
    }

    static void setWatchdogWarned(final SyncTSComponent component, final boolean watchdogWarned) {
        component.watchdogWarned = watchdogWarned;
    }

    static boolean completeStopOf(final SyncTSComponent component, final Status status) {
        return component.shutdownWith(status);
    }

    @Override
    public String toString() {
        return "component '" + name + "'";
    }

    static TimerControl getTimerControl(final SyncTSComponent component) {
        return component.timerControl;
    }

    public ScopedConnector getAttachedInfo() {
        return attached;
    }

    public static final SyncTSComponent create(final HostResolver2 hostResolver, final String s, final int n, final QualifiedName qualifiedName) {
        return create(hostResolver, s, n, null, qualifiedName);
    }

    /**
     * Same as currentTimeMillis: the cached baseTime, after the worker-thread check.
     */
    @Override
    public long now() {
        return currentTimeMillis();
    }

    // The component takes over the status of its finished main operation.
    static boolean dispatchWith(final SyncTSComponent component, final TimedOperation runner, final String reason) {
        return component.takeOverStatus(runner, reason);
    }

    /**
     * True when markImmortal was called or permanent is set.
     */
    public boolean isPermanent() {
        return immortal || permanent;
    }
}
