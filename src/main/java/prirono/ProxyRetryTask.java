/*
 * Retries a stalled socket handle after asking the proxy scheduler for advice. The constructor
 * takes the proxy from the handle's ready task, releases that task and starts an examination. The
 * task is then posted straight away if the advice is already done, or deferred until it is. When
 * run, it acts only if it is still the handle's pending task and the handle is running, clearing
 * the pending slot first.
 */
package prirono;

public final class ProxyRetryTask implements Runnable
{
    final AbstractSocketHandle owner;
    final LongPair2 connection;
    final prirono.syncexec2.Operation proxyAdvice;
    ProxyRetryTask(final AbstractSocketHandle _handle)
    {
        owner = _handle;
        // Requires that no retry is pending and that a ready task exists, since the ready task
        // supplies the proxy to examine.
        Assert.checkAssertion(AbstractSocketHandle.pendingHandleOf(owner) == null);
        Assert.checkAssertion(AbstractSocketHandle.readyHandleOf(owner) != null);

        connection = AbstractSocketHandle.readyHandleOf(owner).proxy;
        AbstractSocketHandle.readyHandleOf(owner).release();
        proxyAdvice = AbstractSocketHandle.schedulerOf(owner).examine(owner.component, AbstractSocketHandle.configOf(owner), connection);
        if (proxyAdvice.isDone())
        {
            _handle.post(this);
        }
        else
        {
            Logger.logLevel(AbstractSocketHandle.contextOf(owner) + ": Waiting for proxy advice after stall", 15, AbstractSocketHandle.labelOf(owner));
            AbstractSocketHandle.setPendingAdvice(owner, proxyAdvice);
            proxyAdvice.runOrDefer(this);
        }
    }

    @Override
    public void run()
    {
        // A task that has been replaced as the pending handle does nothing when it runs.
        if (AbstractSocketHandle.pendingHandleOf(owner) == this)
        {
            if (owner.isRunning())
            {
                AbstractSocketHandle.setPendingHandle(owner, (ProxyRetryTask) null);
                // Done advice reopens the handle with a fresh ProxyResetTask as its ready task;
                // otherwise the handle is closed.
                if (proxyAdvice.isDone())
                {
                    Logger.logLevel(AbstractSocketHandle.contextOf(owner) + ": Retrying after proxy examination", 15, AbstractSocketHandle.labelOf(owner));
                    AbstractSocketHandle.setReadyHandle(owner, new ProxyResetTask(owner));
                    owner.onOpen();
                }
                else
                {
                    Logger.logLevel(AbstractSocketHandle.contextOf(owner) + ": Giving up as adviced by proxy subsystem", 15, AbstractSocketHandle.labelOf(owner));
                    owner.onClose();
                }
            }
        }
    }

}
