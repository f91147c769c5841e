/*
 * Watches activity on the next proxy from the handle's scheduler. When that activity finishes
 * while this task is still the handle's ready task and the handle is running, it logs the reset,
 * replaces itself with a fresh task and calls onOpen. release detaches the task and stops the
 * activity.
 */
package prirono;

import prirono.syncexec2.Listener;

public final class ProxyResetTask implements Runnable {

    final AbstractSocketHandle owner;
    final LongPair2 proxy;
    final Listener activity;

    ProxyResetTask(AbstractSocketHandle h) {
        super();
        this.owner = h;
        // A task may only be built when the handle has neither a pending nor a ready task.
        Assert.checkAssertion(AbstractSocketHandle.pendingHandleOf(h) == null);
        Assert.checkAssertion(AbstractSocketHandle.readyHandleOf(h) == null);
        this.proxy = AbstractSocketHandle.schedulerOf(h).nextProxy();
        this.activity = AbstractSocketHandle.schedulerOf(h).observe(AbstractSocketHandle.schedulerOf(h), this.proxy.first);
        // Activity that has already finished gets this task posted to the scheduler; otherwise the
        // activity is stored as pending advice, and the task runs once the activity finishes.
        if (this.activity.isDone()) {
            AbstractSocketHandle.schedulerOf(h).post(this);
        } else {
            AbstractSocketHandle.setPendingAdvice(h, this.activity);
            this.activity.runOrDefer(this);
        }
    }

    @Override
    public void run() {
        // A task that was released or replaced, or whose handle has stopped, does nothing.
        if (AbstractSocketHandle.readyHandleOf(this.owner) == this
                && this.activity.isDone()
                && this.owner.isRunning()) {
            Logger.logLevel((Object) (AbstractSocketHandle.contextOf(this.owner) + ": Resetting due to spontaneous proxy activity"), (int) 15, (String) AbstractSocketHandle.labelOf(this.owner));
            // Cleared first because the new task's constructor asserts that no ready task is set.
            AbstractSocketHandle.setReadyHandle(this.owner, (ProxyResetTask) null);
            AbstractSocketHandle.setReadyHandle(this.owner, new ProxyResetTask(this.owner));
            this.owner.onOpen();
        }
    }

    void release() {
        AbstractSocketHandle.setReadyHandle(this.owner, (ProxyResetTask) null);
        this.activity.requestStop();
    }

}
