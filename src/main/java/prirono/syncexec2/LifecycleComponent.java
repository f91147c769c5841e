/*
 * Keeps a RunnableSet of pending work and runs it once on shutdown, in a fixed order. Children are
 * tied in through ChildStopper entries added to pending, and through UnregisterRunnableChild or
 * EssentialShutdownCheck tasks handed to each child's runOrDefer, so a child that ends first can
 * take its stopper back out of pending. applyStatus is the shutdown path: it stores an error
 * status, then calls onPrepare and onStarted, runs pending and calls onStopped. After that pending
 * is closed, and later posts run at once.
 */
package prirono.syncexec2;

import prirono.Assert;
import prirono.Logger;

public class LifecycleComponent extends OperationBase implements Listener {
    /**
     * Holds an EssentialComponentTask from construction on; once run, the set stays closed for
     * good.
     */
    public final RunnableSet pending = new RunnableSet();

    protected final void addChildren(Listener[] offer) {
        for(int i = 0;i<offer.length;i++) {
            addChild(offer[i], "\uee11");
        }
    }
    protected void addChild(Listener child, String statusMsg) {
        attachNamed((Operation)child, statusMsg);
    }
    @Override
    protected final boolean applyStatus(int status, Object reason) {
        boolean result = true;
        shutdownNow();
        if (!StatusMessages.isErrorCode(status)) {
            Logger.logLevel("Not a shutdown status code: "+StatusMessages.describe(status)+".", 5, "ImmShutdwn");
            // A non-error code cannot end the component, so it is logged and replaced: a code such
            // as 10000 becomes 40025.
            status = 40025;
        }
        // Already shut down: nothing runs again and the call reports false.
        if (StatusMessages.isErrorCode(this.statusCode)) {
            result = false;
        }
        else {
            Object r = transformStatus(status, reason);
            // transformStatus may itself end the component. In that case setStatus is skipped, and
            // pending runs only if it is not closed yet; a closed set returns true at once.
            if (StatusMessages.isErrorCode(this.statusCode)) {
                if (pending.isClosed()) {
                    return result;
                }
            }
            else {
                // The transformed reason must be NO_ERROR exactly when the given reason is.
                Assert.logAssertion((r == StatusCodes.NO_ERROR) == (reason == StatusCodes.NO_ERROR));
                setStatus(status, r);
            }
            // Hooks run before pending, so subclasses can detach handlers and unschedule tasks
            // before the stoppers in pending run.
            onPrepare();
            onStarted();
            pending.run();
            onStopped();
        }
        return result;
    }
    protected void detachOnError(Operation child) {
        watchTask(child, true, "\ueecc");
    }
    protected final void attachTask(Operation child) {
        EssentialShutdownCheck task = new EssentialShutdownCheck(this, child, null, null);
        // The check goes to the child, and then pending is asked to drop the same task; the result
        // of that removal is ignored.
        child.runOrDefer(task);
        unregisterRunnable(task);
    }
    protected void onStopped() {
    }
    public LifecycleComponent(SyncTSComponent c) {
        super(c);
        pending.add(new EssentialComponentTask(this));
    }
    protected boolean registerTask(Operation child) {
        // The stopper is removed from pending while the child gets an UnregisterRunnableChild for
        // it; the return value reports whether pending held the stopper.
        ChildStopper stopper = new ChildStopper(this, child);
        child.runOrDefer(new UnregisterRunnableChild(this, stopper));
        return unregisterRunnable(stopper);
    }
    protected void addChildLater(Listener child) {
        attachNamed((Operation)child, "\ueecc");
    }
    protected final void registerAndWatch(Operation child) {
        registerTask(child);
        EssentialShutdownCheck task = new EssentialShutdownCheck(this, child, "\ueecc", null);
        child.runOrDefer(task);
    }
    private void watchTask(Operation child, boolean checkDelayed, String message) {
        EssentialShutdownCheck task = new EssentialShutdownCheck(this, child, message, null);
        // A false result from runOrDefer means the child did not keep the task; with checkDelayed
        // set, the check is then held in pending so it runs when pending runs.
        boolean terminated = !child.runOrDefer(task);
        if (checkDelayed && terminated) {
            addRunnable(task);
        }
    }
    protected boolean addChildTask(Listener child) {
        return attachWatcher((Operation)child);
    }
    protected void onStarted() {
    }
    protected Object transformStatus(int status, Object reason) {
        return reason;
    }
    protected final void attachNamed(Operation child, String statusMsg) {
        attachWatcher(child);
        watchTask(child, false, statusMsg);
    }
    /** Withdraws a child given to attachNamed: its stopper and the checks left on it are removed. */
    protected final void removeChild(Operation child) {
        ChildStopper stopper = new ChildStopper(this, child);
        unregisterRunnable(stopper);
        child.withdrawTask(new UnregisterRunnableChild(this, stopper));
        child.withdrawTask(new EssentialShutdownCheck(this, child, null, null));
    }
    /**
     * Only running codes are accepted, and the new status is stored only while hasRunningStatus
     * holds. Always returns the previous statusCode.
     */
    protected int swapStatus(int status) {
        int result;
        if (!StatusMessages.isRunningCode(status)) {
            Logger.logLevel("Not a running status "+StatusMessages.describe(status), 5, "ImmShutdwn");
            result = this.statusCode;
        }
        else if (hasRunningStatus()) {
            result = this.statusCode;
            this.statusCode = status;
        }
        else {
            result = this.statusCode;
        }
        return result;
    }
    protected boolean attachWatcher(Operation op) {
        boolean result;
        // An idle op needs no stopper and counts as attached.
        if (op.isIdle()) {
            result = true;
        }
        else {
            ChildStopper stopper = new ChildStopper(this, op);
            op.runOrDefer(new UnregisterRunnableChild(this, stopper));
            // The result is false when pending is already closed, because add then runs the
            // stopper at once.
            result = addRunnable(stopper);
        }
        return result;
    }
    protected final boolean unregisterRunnable(Runnable r) {
        return this.pending.remove(r);
    }
    protected boolean addRunnable(Runnable runnable) {
        return this.pending.add(runnable);
    }

    @Override
    public final boolean hasShutdown() {
        return isShutdown();
    }
    protected void onPrepare() {
    }
    protected boolean addHandlerTask(ShutdownRegistry sd) {
        return addRunnable(new ChildStopper(this, sd));
    }

    @Override
    public final boolean removeRunnable(Runnable r) {
        return this.pending.remove(r);
    }
    @Override
    public final boolean post(Runnable r) {
        // addChecked appends to the tail, or runs r at once and returns false after shutdown.
        return this.pending.addChecked(r);
    }

    /**
     * Like post, but puts r at the head of pending.
     */
    @Override
    public final boolean tryPost(Runnable r) {
        return addRunnable(r);
    }

    @Override
    public final void dispatch(SyncStatus code) {
        register(code);
    }

    @Override
    public final void requestStop() {
        register(SyncStatus.STOP_CALLED);
    }

    @Override
    public final boolean addCompletion(Runnable r) {
        return this.pending.addChecked(r);
    }

    @Override
    public final boolean removeCompletion(Runnable r) {
        return this.pending.remove(r);
    }

    @Override
    public final boolean isShutdownComplete() {
        // True once pending.run has started, because run clears the set before running its
        // entries.
        return this.pending.isClosed();
    }
}
