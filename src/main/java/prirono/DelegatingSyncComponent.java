/*
 * Adapts a ScopedConnector to the Listener interface by passing its status queries, task posting
 * and removal, and events straight to the inherited delegate, with no state of its own.
 */
package prirono;

import prirono.syncexec2.Listener;
import prirono.syncexec2.SyncStatus;

/**
 * A listener that forwards its events and posted work to its delegate.
 */
public class DelegatingSyncComponent extends ScopedConnector
    implements Listener
{

    /**
     * Readiness is defined as the delegate running, so it always agrees with isRunning.
     */
    public final boolean isReady()
    {
        return delegate.isRunning();
    }

    /**
     * Events are not handled locally; they are registered on the delegate, the same as register.
     */
    @Override
    public final void dispatch(SyncStatus code)
    {
        delegate.register(code);
    }

    public DelegatingSyncComponent(QualifiedName q,
            ConnectionManager mz)
    {
        // Takes its name and a tracker newly created by the connection manager.
        super(q, mz.createTracker());
    }

    @Override
    public final boolean post(Runnable expr)
    {
        return delegate.post(expr);
    }

    protected DelegatingSyncComponent(ScopedConnector d)
    {
        // Reuses the other connector's name and asks the owner of that connector's delegate for a
        // new counter set built from the same params.
        super(d.name, d.delegate.owner.newCounterSet(d.delegate
                        .params));
    }

    @Override
    public final void requestStop()
    {
        // Stopping goes through dispatch, so a stop request reaches the delegate as a registered
        // STOP_CALLED status.
        dispatch(SyncStatus.STOP_CALLED);
    }

    @Override
    public final boolean tryPost(Runnable expr)
    {
        return delegate.tryPost(expr);
    }

    @Override
    public final boolean hasShutdown()
    {
        return delegate.hasShutdown();
    }

    @Override
    public final boolean removeRunnable(Runnable r)
    {
        return delegate.removeRunnable(r);
    }

    @Override
    public final boolean isRunning()
    {
        return delegate.isRunning();
    }

    @Override
    public final boolean isIdle()
    {
        return delegate.isIdle();
    }

    @Override
    public final boolean runOrDefer(Runnable task)
    {
        return delegate.runOrDefer(task);
    }

    @Override
    public final boolean withdrawTask(Runnable task)
    {
        return delegate.withdrawTask(task);
    }

    @Override
    public final boolean isShutdown()
    {
        return delegate.isShutdown();
    }

    @Override
    public final int getStatusCode()
    {
        return delegate.getStatusCode();
    }

    @Override
    public final boolean hasRunningStatus()
    {
        return delegate.hasRunningStatus();
    }

    @Override
    public final boolean isDone()
    {
        return delegate.isDone();
    }

    @Override
    public final String getStatusName()
    {
        return delegate.getStatusName();
    }

    @Override
    public final Object getReason()
    {
        return delegate.getReason();
    }

    @Override
    public final void register(SyncStatus status)
    {
        delegate.register(status);
    }

    @Override
    public final void requestShutdown()
    {
        delegate.requestShutdown();
    }
}
