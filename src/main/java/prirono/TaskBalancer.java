/*
 * Balances queued work items across a changing set of WorkQueueConnections. Items wait in a sorted
 * queue. A flush runs runScheduling, which gives one queued item to a connection that has stalled
 * too long and lets the MatchCallback assign the rest; it then arms a wakeup or checks whether a
 * connection should be retired. While scheduling runs, queue changes are parked in pendingQueue
 * and applied afterwards by flushPending. Items get a priority stamp, in ms since construction,
 * when first dispatched, and superpanic mode lets only long-waiting items run.
 */
package prirono;

import prirono.collect.util.BasicIterator;
import prirono.collect.util.HashObjectSet;
import prirono.collect.util.IIterator;
import prirono.collect.util.SortedObjectSet;
import prirono.syncexec2.RunnableComponent;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.AbstractTextAppender;
import prirono.util.RateSampler;

public abstract class TaskBalancer extends RunnableComponent {

    public static final VectorMapper defaultPolicy = new GrowthPolicy(14);
    public static final MatchCallback defaultFactory = new PacketSelector();

    /**
     * Cached result of getActiveConnections. It is set to null whenever connections changes, so it
     * is rebuilt on the next call.
     */
    WorkQueueConnection[] activeCache;

    public long        weightBase = 1;
    /**
     * When true, canRun admits only tasks marked scheduled. updateSuperpanic recomputes it on each
     * run.
     */
    private boolean         superpanic;
    boolean         forceRun;
    public boolean debug = false;

    /**
     * Tasks whose queue changes arrive while running is set. It is null when empty and is merged
     * by flushPending or onPrepare.
     */
    private HashObjectSet pendingQueue;

    /**
     * A queue item held for a stalled connection during one run. clearKickstart returns it to
     * queue if it was not dispatched.
     */
    private QueueItem             kickstartTask;
    public ScaledRateMath    listener;
    /**
     * Reset on each run to two per connection plus two, then reduced by two for each connection
     * not stopping. pendingCount subtracts it from the queue size.
     */
    int             reservedSlots;
    // Total rate of the balancer in bytes/s, scaled by BaseEstimator.getEstimate; no caller sets it yet.
    int             rate;

    public final String          name;
    protected boolean flushing;
    public NamedHolder owner      = null;
    RatioStats ratios       = null;
    Marker3   monitor    = null;

    /**
     * Samples of how long items waited between their priority stamp and markReady;
     * updateSuperpanic uses them for its cutoff.
     */
    private final RateSampler latencyStats =
            new RateSampler(component, 16, 5000);

    private long  startTime = 0;

    /** the connections to which this queue is bound. */
    WorkQueueConnection[] connections = new WorkQueueConnection[0];

    /** next time to check for idle connections */
    private long  nextCheckTime = Long.MAX_VALUE - 100;
    final VectorMapper policy;
    private final MatchCallback factory;

    /**
     * Source of each task's index in initTask, starting at 1.
     */
    private int   sequence = 1;

    /**
     * Waiting tasks, ordered by QueueItem.defaultComparator. locked is set on tasks held here or
     * parked in pendingQueue.
     */
    private final SortedObjectSet queue = new SortedObjectSet(QueueItem.defaultComparator);

    /**
     * Tasks that carry a priority stamp, walked by updateSuperpanic. stampEnqueue adds to it and
     * removeFromQueues removes from it.
     */
    final SortedObjectSet readyQueue = new SortedObjectSet(QueueItem.defaultComparator);

    final int index;

    /** priority calculation relative to this time */
    private final int epoch;

    /**
     * True from the start of runScheduling until flushPending runs. While it is set, requeue and
     * unqueue park tasks instead of changing queue.
     */
    private boolean running = false;

    /**
     * Set once scheduleFlush queues flushTask, so further scheduleFlush or scheduleWakeup calls
     * add nothing until it is cleared through setWakeupPending.
     */
    private boolean wakeupPending = false;
    private final Runnable flushTask = new ConnectionMaintainer(this);

    /**
     * Shut the queue down and release all queued tasks.
     */
    @Override
    protected void
    onPrepare () {

        // flushTask is unscheduled before the queue is emptied and its tasks released.
        component.unschedule(flushTask);

        // Return pendingQueue to the store queue
        if (pendingQueue != null) {
            // Parked tasks are merged back so the loop below unlocks and releases them too.
            queue.addAll(pendingQueue);
        }

        pendingQueue = null;

        for (IIterator i = queue.sortedIterator(); i.hasNext2(); ) {
            QueueItem wr = (QueueItem) i.next();
            wr.locked = false;
            wr.release();
        }

        queue.clear();
        super.onPrepare();
    }


    private void
    updateSuperpanic () {

        // While flushing, superpanic is simply cleared.
        if (!flushing) {

            QueueItem last = null;
            int maxpr = 0;

            for (IIterator i = readyQueue.sortedIterator(); i.hasNext2(); ) {
                QueueItem task = (QueueItem) i.next();
                if (task.scheduled) {
                    last = task;
                } else {

                    // maxpr 0 means the cutoff is not yet computed. It is computed at the first
                    // unscheduled task, and with fewer than three latency samples the walk stops
                    // there.
                    if (maxpr == 0) {

                        long now = component.now();

                        if (latencyStats.currentSamples() < 3) {
                            break;
                        }

                        // Example: 20000 ms since epoch and an average latency of 1500 give limit
                        // 4500 and maxpr 15500. A task stamped 15000 is marked scheduled, while
                        // one stamped 16000 ends the walk.
                        int limit = Math.max(4000, (int)latencyStats.currentAverage() * 3);
                        maxpr = (int)now - epoch - limit;
                    }

                    if (task.priority > maxpr) {
                        break;
                    }

                    task.scheduled = true;
                    last = task;
                }
            }

            // Superpanic holds whenever the walk met any scheduled task, including ones marked in
            // earlier runs. A log line is written only when the state changes.
            if (last == null) {
                if (superpanic) {
                    Logger.logLevel(this + " overcame superpanic", 15, this.name);
                }
                this.superpanic = false;
            } else {
                if (!superpanic) {
                    Logger.logLevel(" enters superpanic due to " + last, 12, this.name);
                }

                this.superpanic = true;
            }
        } else {
            this.superpanic = false;
        }
    }

    /**
     * Clearing the flag lets the next scheduleFlush schedule flushTask again.
     */
    static
    void
    setWakeupPending (TaskBalancer balancer, boolean flag) {
        balancer.wakeupPending = flag;
    }

    final
    void
    addConnection (WorkQueueConnection conn) {

        Assert.logAssertion(hasRunningStatus());

        // Moves the next retire check to two minutes from now.
        resetDeadline();

        // Raises reservedSlots by two for the new connection until the next run recomputes it.
        reservedSlots += 2;

        for (int i = 0; i < this.connections.length; i ++) {
            this.connections[i].checkIdle();
        }

        // A new array is built rather than changed in place, so a snapshot taken by runScheduling
        // stays unchanged. The new connection goes first.
        WorkQueueConnection[] tmp = new WorkQueueConnection[this.connections.length + 1];
        System.arraycopy(this.connections, 0, tmp, 1, this.connections.length);
        tmp[0] = conn;
        this.connections = tmp;
        this.activeCache = null;

        addChildTask(conn);
        conn.updateWait(this.startTime);
        scheduleFlush();
    }

    private
    void
    addPending (QueueItem task) {

        if (pendingQueue == null) {
            pendingQueue = new HashObjectSet();
        }

        this.pendingQueue.add(task);
    }

    protected
    TaskBalancer (
            SyncTSComponent c,
            int i,
            String name) {
        this(c, i, defaultPolicy, defaultFactory, name);
    }

    final
    void
    reschedule (QueueItem task) {

        // Expired tasks, locked (already waiting) tasks, and any task during shutdown are left
        // alone. A done task is only flagged timedOut rather than requeued.
        if (!task.isExpired() && !task.locked && !isShutdown()) {
            if (task.done) {
                task.timedOut = true;
            } else {
                requeue("Reschedule ", task);
            }
        }
    }

    private
    void
    flushPending () {
        // A flush is scheduled first whenever anything was parked. Done tasks are then dropped
        // from queue and released, and the rest go back into queue, locked.
        if (pendingQueue != null) {
            scheduleFlush();

            while (!pendingQueue.isEmpty()) {

                QueueItem task = (QueueItem) pendingQueue.removeFirst();

                if (task.done) {
                    this.queue.remove(task);
                    task.locked = false;
                    task.release();
                } else {
                    queue.add(task);
                    task.locked = true;
                }
            }

            pendingQueue = null;
        }

        // Ends the scheduling pass, so queue changes apply directly again.
        this.flushing = false;
        this.running = false;
    }

    public
    void
    describe (AbstractTextAppender aw) {

        for (int i = 0; i < this.connections.length; i ++) {
            WorkQueueConnection conn = this.connections[i];

            aw.append("\n\t").append(conn.getStatusName());

            aw.append(" - ").appendObject(conn);
        }
    }

    protected
    TaskBalancer (
            SyncTSComponent c,
            int id,
            VectorMapper policy,
            MatchCallback callback,
            String name) {

        super(c);

        this.name = (name == null) ? "balancer" : name;
        this.policy = policy;
        this.factory = callback;
        this.index = id;
        // epoch truncates now to an int. Differences such as (int)now - epoch stay correct through
        // int wraparound while under 2^31 ms, about 24.8 days.
        this.epoch = (int)c.now();
    }

    final
    void
    markReady (QueueItem task, int prio) {

        task.done = true;

        // queued ensures the bookkeeping below happens only once per task, even if markReady is
        // called again.
        if (!task.queued) {
            task.queued = true;
            removeFromQueues(task);

            long now = component.now();
            int base = (int)now - this.epoch;

            // MAX_VALUE means the task was never stamped, so no latency is recorded. Example: 9000
            // ms since epoch and priority 5000 record a 4000 ms wait.
            if (task.priority < Integer.MAX_VALUE) {
                this.latencyStats.recordSample(now, (base - task.priority));
            }

            if (this.listener != null) {
                this.listener.adjust(task.priority, prio, base);
            }
        }
    }

    /** Schedule a flush after the smallest positive connection budget. */
    private
    void
    scheduleWakeup (WorkQueueConnection[] accepted) {

        if (!this.wakeupPending) {
            // One hour serves as the no-budget marker. Budgets 0, 500 and 2000 give a 500 ms
            // delay; with no positive budget below an hour, nothing is scheduled.
            int m = 3600 * 1000;

            for (int i = 0; i < accepted.length; i ++) {
                if (accepted[i].budget > 0) {
                    m = Math.min(accepted[i].budget, m);
                }
            }
            if (m != 3600 * 1000) {
                component.scheduleWithPriority(m, this.flushTask);
            }
        }
    }

    private
    boolean
    pollNextTask () {

        // At most one kickstart task is held per run, and superpanic or an empty queue yield none.
        if (kickstartTask != null) {
            /* keep the old one */
            return true;
        } else if (superpanic) {
            return false;
        } else if (queue.isEmpty()) {
            return false;
        } else {
            kickstartTask = (QueueItem)queue.removeFirst();
            queue.remove(kickstartTask);
            // Unlocking marks it as out of queue; clearKickstart locks it again if it goes back.
            kickstartTask.locked = false;
            return true;
        }
    }

    private
    void
    runScheduling () {

        this.running = true;
        // Example: with 3 connections, one of them stopping, this starts at 8 and the loop below
        // leaves 4.
        this.reservedSlots = this.connections.length * 2 + 2;

        // A run proceeds only while the status is running, the component is started, and there are
        // queued tasks or forceRun is set. Either way, running stays set until flushPending clears
        // it.
        if (hasRunningStatus() && isStarted() && (forceRun || !queue.isEmpty())) {

            WorkQueueConnection[] conn_cache;

            boolean accepting = true;

            this.forceRun = false;
            // The connections array is never changed in place, so this snapshot stays fixed even
            // if connections change during dispatch.
            conn_cache = this.connections;
            updateSuperpanic();

            Assert.checkAssertion(kickstartTask == null);

            for (int i = 0; i < conn_cache.length; i ++) {
                WorkQueueConnection conn = conn_cache[i];

                conn.resetDeadline();

                if (conn.abandonIrrelevant()) {
                    continue;
                }

                // A connection stalled more than twice the connection count gets the first queued
                // task directly, outside the MatchCallback. For example, with 3 connections a
                // stallCount of 7 qualifies.
                if (conn.stallCount > conn_cache.length * 2 &&
                        !this.flushing) {

                    // If conn cannot accept the held task, it is offered to the next stalled
                    // connection in this loop.
                    if (pollNextTask() && conn.canAccept(kickstartTask)) {
                        dispatch(kickstartTask, conn, "kickstart", null);
                        kickstartTask = null;

                        // dispatch can lead to shutdown, after which the run stops at once.
                        if (isShutdown()) {
                            return;
                        }
                    }
                }

                if (!conn.isStopping()) {
                    this.reservedSlots -= 2;
                }
            }

            clearKickstart();

            // The MatchCallback assigns the remaining queued tasks to the snapshot and reports
            // whether it accepted work.
            boolean accepted = this.factory.accept(this, conn_cache, this.flushing);

            // With tasks left, a timed wakeup is armed. Only an empty queue lets the callback's
            // result reach shouldContinue, and a false answer triggers the retire check.
            if (!flushing && hasRunningStatus()) {
                if (!queue.isEmpty()) {
                    scheduleWakeup(conn_cache);
                } else {
                    accepting = accepted;
                }

                if (!shouldContinue(accepting)) {
                    checkRetire();
                }
            }
        }
    }

    public final void
    flush () {

        if (hasRunningStatus()) {
            if (!running) {
                boolean restart;
                // Each pass may park tasks; if any were parked, another pass runs so they are
                // scheduled too.
                do {
                    flushing = true;
                    runScheduling();
                    // restart is read before flushPending, which sets pendingQueue to null.
                    restart = (pendingQueue != null);
                    flushPending();
                } while (restart && hasRunningStatus());
            } else {
                Logger.logLevel(this + ": ignoring flush while scheduler is still running",
                                15, name);
            }
        }
    }

    final
    void
    removeFromQueues (QueueItem task) {

        if (task.scheduled) {
            scheduleFlush();
        }

        this.readyQueue.remove(task);

        if (task.locked) {
            queue.remove(task);
            task.locked = false;
        }
    }

    final
    void
    dispatch (QueueItem task, WorkQueueConnection h, String msg, BasicIterator i) {

        if (!isShutdown()) {

            // A waiting task is taken out of queue first. When the caller is iterating queue,
            // removal goes through its iterator, which must point at this task.
            if (task.locked) {
                if (i != null) {
                    Assert.checkAssertion(task == i.current());
                    i.remove();
                } else {
                    queue.remove(task);
                }
            }

            stampEnqueue(task);

            // A done task is parked rather than sent, and flushPending then drops and releases it.
            if (task.done) {
                addPending(task);
                task.locked = true;
            } else {
                task.locked = false;
                // Before a task reaches an inactive connection, a new task is allocated as a
                // welcome ping. It is dispatched right away if already expired, otherwise it is
                // queued.
                if (!h.active && !task.isExpired()) {
                    QueueItem ping = createTask();
                    initTask(ping);

                    if (ping.isExpired()) {
                        dispatch(ping, h, "welcome ping", null);

                        if (isShutdown()) {
                            return;
                        }
                    } else {
                        requeue("failed welcome ping", ping);
                    }
                }
                h.enqueue(task, true);

                // A full task is also parked, so flushPending puts it back in queue unless it is
                // done by then.
                if (hasRunningStatus() && task.isFull()) {
                    addPending(task);
                }
            }
        }
    }

    final
    void
    stampEnqueue (QueueItem task) {

        // Only the first dispatch stamps a priority, in ms since epoch, and adds the task to
        // readyQueue.
        if (task.priority == Integer.MAX_VALUE) {
            task.priority = (int)component.now() - this.epoch;
            this.readyQueue.add(task);
        }
    }

    private
    void
    requeue (String reason, QueueItem task) {
        // After unlink the task must be unlocked; it is then locked as held by this balancer.
        task.unlink();

        Assert.checkAssertion(!task.locked);
        task.locked = true;

        if (running) {
            addPending(task);
        } else {
            queue.add(task);

            // Only a task that becomes the head of queue triggers a flush.
            if (task == queue.getFirstKey()) {
                scheduleFlush();
            }
        }
    }

    /**
     * Retire the connection with the highest threshold once all
     * connections are usable.
     */
    private
    void
    checkRetire () {

        // nextCheckTime starts near Long.MAX_VALUE, so no check happens until resetDeadline sets a
        // real deadline. After each check, the next one is due 24 s later.
        if (component.now() >= this.nextCheckTime) {
            WorkQueueConnection the_one = null;
            int  worst          = 0;

            this.nextCheckTime = component.now() + 24000L;

            for (int i = 0; i < this.connections.length; i ++) {
                WorkQueueConnection conn = this.connections[i];

                // Any connection whose isStopping is false ends the check without retiring
                // anything.
                if (!conn.isStopping()) {
                    return;
                }

                // The connection with the largest threshold above 0 is chosen. With no
                // connections, or no positive threshold, onAutoRetire receives null.
                int age = conn.rateControl.computeThreshold(index);

                if (age > worst) {
                    worst   = age;
                    the_one = conn;
                }
            }

            onAutoRetire(the_one);
        }
    }

    public final
    WorkQueueConnection[]
    getActiveConnections () {

        int nactive = 0;

        if (activeCache != null) {
            // pass
        } else {

            // Collects the connections whose isStopping is true. When all of them qualify, the
            // connections array itself is returned.
            for (WorkQueueConnection h: this.connections) {
                if (h.isStopping()) {
                    nactive ++;
                }
            }

            if (nactive == this.connections.length) {
                activeCache = this.connections;
            } else {
                activeCache = new WorkQueueConnection[nactive];

                for (WorkQueueConnection h: this.connections) {

                    if (h.isStopping()) {
                        // The cache is filled from the end, so order is reversed: for [A, B, C]
                        // with A and C qualifying, it is [C, A].
                        activeCache[--nactive] = h;
                    }
                }
            }
        }

        return activeCache;
    }

    /**
     * Return the kickstart task to the queue if one was taken.
     */
    private
    void
    clearKickstart () {
        if (kickstartTask != null) {
            this.queue.add(kickstartTask);
            kickstartTask.locked = true;
            kickstartTask        = null;
        }
    }

    protected
    void
    removeConnection (WorkQueueConnection conn) {

        this.activeCache = null;

        for (int i = 0; i < this.connections.length; i ++) {
            if (this.connections[i] == conn) {
    	       // The array is rebuilt without conn, so snapshots held elsewhere stay unchanged.
    	       WorkQueueConnection tmp[] = new WorkQueueConnection[this.connections.length - 1];
    	       System.arraycopy(this.connections, 0, tmp, 0, i);
    	       System.arraycopy(this.connections,
                                i + 1,
                                tmp,
                                i,
                                this.connections.length - 1 - i);
    	       this.connections = tmp;
    	       // The removed connection is passed to its context's addSample, and the retire check
    	       // moves two minutes out.
    	       conn.context.addSample(conn);
            resetDeadline();
            return;
        	}
        }

        // A connection with status 40125 is exempt from the unknown-connection assertion.
        if (conn.getStatusCode() != 40125) {
            Assert.logAssertion(false,
                                "Attempt to remove unknown connection " + conn);
        }
    }

    public final
    void
    scheduleFlush () {

        // Skipped while wakeupPending is set. Scheduling sets the flag, so repeated calls before
        // the flush runs add nothing.
        if (hasRunningStatus() && isStarted() && !this.wakeupPending) {
            component.scheduleMT(this.flushTask);
            this.wakeupPending = true;
        }
    }

    @Override
    public final
    void
    onInit () {
        onStart();

        // 1L << 30 ms is about 12.4 days before createStatusRunnable(40043) runs.
        scheduleRunnable(1L << 30, createStatusRunnable(40043));
        // Queues the first scheduling pass.
        scheduleFlush();
    }

    final
    void unqueue (QueueItem task) {

        if (task.locked) {
            // While a run is under way, the task is parked in pendingQueue instead of being
            // removed from queue.
            if (running) {
                addPending(task);
            } else {
                queue.remove(task);
                task.locked = false;
            }
        }
    }

    protected
    void
    onAutoRetire (WorkQueueConnection conn) {
        Logger.logLevel("Auto-retire " + conn, 100, this.name);
    }

    @Override
    protected final
    void
    onStarted () {}

    protected
    void
    onStart () {}

    private
    void
    initTask (QueueItem task) {

        // Only a fresh task may be initialised: one with no owner, not locked and with no
        // references.
        Assert.checkAssertion(task.queue == null);
        Assert.checkAssertion(!task.locked && task.refs == 0);

        task.queue = this;
        // Tasks are numbered 1, 2, 3 and so on, in allocation order.
        task.index = this.sequence ++;
        task.capacity = 0;
    }

    final
    QueueItem
    allocTask () {
        QueueItem ret = createTask();
        initTask(ret);

        return ret;
    }

    final
    void
    completeTask (QueueItem task) {
        // After releasing the task, a scheduling pass is requested.
        task.release();
        scheduleFlush();
    }

    private
    void
    resetDeadline () {
        this.nextCheckTime = component.now() + 120 * 1000;

        if (debug) {
            this.nextCheckTime += 2345;
        }
    }

    protected void
    onReset () {}

    protected
    abstract
    boolean
    shouldContinue (boolean passed);

    final
    boolean
    canRun (QueueItem task) {
        // In superpanic, only tasks that updateSuperpanic marked scheduled may run.
        return this.superpanic ? task.scheduled : true;
    }

    final
    boolean
    hasSpareConnections () {
        // True when more than two connections pass the isStopping filter of getActiveConnections.
        return getActiveConnections().length > 2;
    }

    protected final
    int
    connectionCount () {
        return this.connections.length;
    }

    public final
    int
    pendingCount () {
        // The result is negative when fewer tasks wait than slots are reserved.
        return queue.size() - reservedSlots;
    }

    protected
    abstract
    QueueItem
    createTask ();

    /**
     * Static entry points for running a scheduling pass and applying parked tasks. They belong
     * together, since runScheduling leaves running set until flushPending clears it.
     */
    static
    void
    triggerScheduling (TaskBalancer b) {

        b.runScheduling();
    }

    final
    BasicIterator
    pendingIterator () {
        return queue.sortedIterator();
    }

    static
    void
    triggerFlush (TaskBalancer balancer) {

        balancer.flushPending();
    }
}
