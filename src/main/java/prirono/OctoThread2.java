/*
 * Runs named tasks on pooled Java threads, with one pool for each priority from 1 to 10. start
 * takes a pooled thread from the pool for the task's priority and calls assignWork until that
 * thread accepts the task. State moves from 0 (new) to 1 (running) to 2 (sleeping, set by
 * enterSleep). waitUntilSleeping and sleepFor block on the task's lock until state 2. The
 * thread-info label comes from the creating task or thread and prefixes the Java thread's name.
 * fromThread maps a Java thread back to its task.
 */
package prirono;

import prirono.jvm.Diagnostics;
import prirono.collect.util.HashMap;
import prirono.platform.Platform;
import prirono.util.CharArray;
import prirono.util.IntCounter;

public class OctoThread2 {
    private String name;
    private final String idSuffix;
    private ThrowingRunnable body;
    private LabelHolder threadInfo;
    private OctoThread javaThread;
    private int state = 0;
    private Thread thread = null;
    private static UncaughtExceptionHandler exceptionHandler;
    private final int priority;
    /**
     * Guards state, name, threadInfo and javaThread, and carries the signal that enterSleep sends
     * to waiters.
     */
    private final Monitor lock = Monitor.create(this);
    static final IntCounter idCounter;
    private static final HashMap threadMap;
    /**
     * Indexed by priority, so slot 0 is never filled and describeAll skips it.
     */
    private static final ThreadPool[] priorityThreads;
    private static final Monitor monitor;

    public final String getStatus() {
        synchronized (this.lock) {
            if (this.state == 1) {
                if (this.javaThread == null) {
                    return Diagnostics.formatThreadStack(this.thread);
                }
                return Diagnostics.formatThreadStack(this.javaThread);
            }
            return "NOT RUNNING";
        }
    }

    /**
     * Blocks with no time limit until enterSleep has set state 2.
     */
    public final void waitUntilSleeping() {
        synchronized (this.lock) {
            while (this.state != 2) {
                this.lock.awaitForever();
            }
        }
    }

    public OctoThread2(String name, int x_priority) {
        // Valid priorities are 1 to 10, because start indexes the pool array with this value.
        if (x_priority < 1 || x_priority > 10) {
            Assert.checkAssertion(false, "Thread priority out of range: " + x_priority);
        }
        // The shared counter makes each name unique; for example, "worker" becomes "worker-7" when
        // the counter returns 7.
        this.idSuffix = "-" + idCounter.addAndGet(1);
        this.name = name + this.idSuffix;
        this.priority = x_priority;
        Thread caller = Thread.currentThread();
        // A task created from another task inherits that task's label; otherwise the creating Java
        // thread's name becomes the label.
        OctoThread2 creator = OctoThread2.fromThread(caller);
        if (creator != null) {
            this.threadInfo = creator.getThreadInfo();
        } else {
            String rawName = caller.getName();
            this.threadInfo = new LabelHolder(rawName);
        }
    }

    public static OctoThread2 current() {
        return OctoThread2.fromThread(Thread.currentThread());
    }

    public static String describeAll() {
        CharArray sb = new CharArray();
        int i = 0;
        while (i < priorityThreads.length) {
            if (priorityThreads[i] != null) {
                sb.append(priorityThreads[i].dump());
            }
            ++i;
        }
        return sb.toString();
    }

    public void reportException(Throwable t) {
        OctoThread2.exceptionHandler.uncaughtException(this, t);
    }

    public final LabelHolder getThreadInfo() {
        synchronized (this.lock) {
            return this.threadInfo;
        }
    }

    /**
     * A pool thread reports the task it is currently running; any other thread is looked up in
     * threadMap under monitor, giving null when it is unknown.
     */
    private static OctoThread2 fromThread(Thread t) {
        if (t instanceof OctoThread) {
            return ((OctoThread)t).currentWork();
        }
        OctoThread2 worker = null;
        synchronized (monitor) {
            worker = (OctoThread2)threadMap.get(t);
            if (worker == null) {
                worker = null;
            }
        }
        return worker;
    }

    public OctoThread2(String baseName, ThrowingRunnable body) {
        this(baseName);
        this.body = body;
    }

    private String getFullName() {
        // Example: label "main" and name "worker-7" give "main/worker-7"; without a label, only
        // the name is used.
        return this.threadInfo == null || this.threadInfo.label == null ? this.name : this.threadInfo.label + "/" + this.name;
    }

    public final String getName() {
        synchronized (this.lock) {
            return this.name;
        }
    }

    /**
     * A running task is renamed at once; a task that has not started gets the new label when start
     * builds the full name.
     */
    public final void setThreadName(String x_label) {
        synchronized (this.lock) {
            this.threadInfo = new LabelHolder(x_label);
            if (this.javaThread != null) {
                this.javaThread.setName(this.getFullName());
            }
        }
    }

    public static String getCurrentName() {
        OctoThread2 ocurr = OctoThread2.current();
        // Falls back to a fixed string when the calling thread is not a task.
        return ocurr != null ? ocurr.getInfoName() : "defbr";
    }

    public static String getCurrentThreadName() {
        Thread jcurr = Thread.currentThread();
        OctoThread2 ocurr = OctoThread2.fromThread(jcurr);
        // Falls back to the plain Java thread name.
        return ocurr != null ? ocurr.getName() : jcurr.getName();
    }

    public final String getInfoName() {
        synchronized (this.lock) {
            return this.threadInfo.label;
        }
    }

    public OctoThread2(String name2, int x_priority, ThrowingRunnable body) {
        this(name2, x_priority);
        this.body = body;
    }

    public void execute() throws Throwable {
        this.body.runThrowing();
    }

    /**
     * A task can be started only once; state never returns to 0 in this class, so a second call
     * throws.
     */
    public final void start() {
        synchronized (this.lock) {
            if (this.state != 0) {
                throw new IllegalThreadStateException();
            }
            this.state = 1;
            // A pooled thread that refuses the work is passed over, and another one is acquired.
            do {
                this.javaThread = priorityThreads[this.priority].acquire();
            } while (!this.javaThread.assignWork(this, this.getFullName()));
            return;
        }
    }

    /**
     * Zero means wait without a time limit; otherwise a single timed wait may return before the
     * task is sleeping.
     */
    public final void sleepFor(long x_min) {
        if (x_min == 0) {
            this.waitUntilSleeping();
            return;
        }
        synchronized (this.lock) {
            if (this.state != 2) {
                this.lock.timedWait(x_min);
            }
        }
    }

    /**
     * Renames the pool thread and wakes every waiter in waitUntilSleeping and sleepFor.
     */
    final void enterSleep() {
        synchronized (this.lock) {
            this.javaThread.setName("Sleeping OctoThread");
            this.state = 2;
            this.lock.signalAll();
        }
    }

    /**
     * Zero skips the platform call; a negative value is logged as an assertion and then ignored.
     */
    public static void sleepThread(int millis) {
        Assert.logAssertion(millis >= 0);
        if (millis > 0) {
            Platform.get().sleep(millis);
        }
    }

    public OctoThread2(String x_name) {
        // Priority 5 is the default for every constructor that takes no priority.
        this(x_name, 5);
    }

    @Override
    public final String toString() {
        return "OctoThread " + this.name;
    }

    /**
     * Sleeps longer than an int can hold are split; for example, 3,000,000,000 ms becomes a sleep
     * of 2,147,483,647 ms followed by one of 852,516,353 ms.
     */
    public static void sleepThreadLong(long millis) {
        if (millis < 0) {
            Assert.logAssertion(false, "Negative sleep parameter");
        }
        if (millis == 0) {
            return;
        }
        while (millis > Integer.MAX_VALUE) {
            Platform.get().sleep(Integer.MAX_VALUE);
            millis -= Integer.MAX_VALUE;
        }
        Platform.get().sleep((int)millis);
    }

    static {
        // One pool for each valid priority, 1 through 10.
        priorityThreads = new ThreadPool[11];
        for (int i = 1; i <= 10; ++i) {
            OctoThread2.priorityThreads[i] = new ThreadPool(i);
        }
        idCounter = new IntCounter();
        threadMap = new HashMap();
        monitor = Monitor.create("javaToOctoThread");
        OctoThread2.exceptionHandler = new UncaughtExceptionHandler();
    }
}
