/*
 * Adds start-once handling and timed work to LifecycleComponent. statusCode starts at 10003, and
 * start moves it to 10000 and calls onInit only from that value. Timed targets and the separate
 * restart task are tracked so that onPrepare can unschedule them at shutdown. Scheduling is
 * skipped once the component is shut down. startWith ties a child operation's end to a fail
 * runnable and a completed runnable.
 */
package prirono.syncexec2;

import prirono.HostResolver2;
import prirono.NetContext;
import prirono.collect.util.HashObjectSet;
import prirono.collect.util.IIterator;

/**
 * A general task
 */
public class RunnableComponent extends LifecycleComponent implements Launchable {

    /**
     * Created lazily with capacity 4. onPrepare passes each entry to component.unschedule.
     */
    private HashObjectSet pendingRunnables;
    /**
     * Created on the first scheduleRestart for TIMEOUT and then reused. It is never put in
     * pendingRunnables, so onPrepare and cancelRestart unschedule it on their own.
     */
    private Runnable restartTask;

    protected final void scheduleRunnable(long later, Runnable target) {
        // Nothing is recorded or scheduled once the component is shut down; before that, the
        // target is recorded before it is scheduled.
        if (!isShutdown()) {
            if (pendingRunnables==null) {
                pendingRunnables = new HashObjectSet(4);
            }
            pendingRunnables.add(target);
            component.scheduleAfterDelay(later, target);
        }
    }
    protected final void postRunnable(Runnable r) {
        component.enqueueReady(r);
    }
    protected final void scheduleAtPriority(long slices, int priority, Runnable r) {
        if (!isShutdown()) {
            if (pendingRunnables==null) {
                pendingRunnables = new HashObjectSet(4);
            }
            pendingRunnables.add(r);
            component.scheduleAfterSlices(slices, priority, r);
        }
    }
    protected final boolean cancelRunnable(Runnable runnable) {
        return component.isScheduled(runnable);
    }
    /**
     * Removes the runnable locally first, then passes it to component.unschedule.
     */
    protected final void forgetRunnable(Runnable runnable) {
        if (pendingRunnables!=null) {
            pendingRunnables.remove(runnable);
        }
        component.unschedule(runnable);
    }
    public final void cancelRestart() {
        if (restartTask!=null) {
            forgetRunnable(restartTask);
        }
    }

    protected final void startWith(Operation m, Runnable fail, Runnable completed) {
        shutdownNow();
        // The child is watched through a stopper in pending, and its runOrDefer gets a
        // ConditionalRunnable2 holding fail and completed.
        attachWatcher(m);
        m.runOrDefer(new ConditionalRunnable2(this, m, fail, completed));
        // A child already under way is only watched.
        if (m instanceof Launchable) ((Launchable) m).start();
    }
    @Override
    protected void onPrepare() {
        if (pendingRunnables!=null) {
            IIterator runnables = pendingRunnables.mapIterator();
            while(runnables.hasNext2()) {
                component.unschedule((Runnable)runnables.next());
            }
        }
        if (restartTask!=null) {
            component.unschedule(restartTask);
        }
    }
    public final void scheduleRestart(int slices) {
        if (!isShutdown()) {
            if (restartTask==null) {
                restartTask = createRunnableFor(StatusCodes.TIMEOUT);
            }
            // Each call schedules the same task again after slices; the task is never recreated.
            component.scheduleAfterDelay(slices, restartTask);
        }
    }
    public RunnableComponent(SyncTSComponent c) {
        super(c);
        this.statusCode = 10003;
    }
    @Override
    public final void start() {
        // Only the first call, made while the code is 10003, has any effect; later calls do
        // nothing.
        if (statusCode==10003) {
            swapStatus(10000);
            onInit();
        }
    }
    protected final void startNamed(Operation m, Runnable fail, String scopeMessage) {
        // m must also implement ShutdownState here and in startSimple, or the cast throws
        // ClassCastException.
        startWith(m, fail, createTaggedShutdownRunnable((ShutdownState) m, scopeMessage));
    }
    protected final void startSimple(Operation m, Runnable fail) {
        startWith(m, fail, createShutdownRunnable((ShutdownState)m));
    }
    protected void onInit() {
    }
    protected final Runnable wrapTask(Launchable m, Runnable completion) {
        return new DeferredExecution(this, m, completion);
    }
    public final NetContext getTimer() {
        return component.getClockTimer();
    }
    public final HostResolver2 getClock() {
        return component.getSystem();
    }
    /**
     * Returns if start has been called for this component.
     *
     * @return true if start() has been called, otherwise false
     */
    public final boolean isStarted() {
        return statusCode!=10003;
    }

    static SyncStatus getWorker(RunnableComponent owner) {
        return owner.getStopReason();
    }
}
