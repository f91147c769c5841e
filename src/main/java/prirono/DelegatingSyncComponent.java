package prirono;

import prirono.syncexec2.Listener;
import prirono.syncexec2.SyncStatus;

/**
 * A listener that forwards its events and posted work to its delegate.
 */
public class DelegatingSyncComponent extends ScopedConnector
    implements Listener
{

    @Override
    public final boolean isReady()
    {
        return delegate.isReady();
    }

    @Override
    public final void dispatch(SyncStatus code)
    {
        delegate.dispatch(code);
    }

    public DelegatingSyncComponent(QualifiedName q,
            ConnectionManager mz)
    {
        // Each instance gets a fresh delegate from the manager.
        super(q, mz.create());
    }

    @Override
    public final boolean post(Runnable expr)
    {
        return delegate.post(expr);
    }

    protected DelegatingSyncComponent(ScopedConnector d)
    {
        // Takes d's name but creates its own delegate from d's factory and scope instead of
        // sharing d's.
        super(d.name, d.delegate.factory.create(d.delegate
                        .scope));
    }

    @Override
    public final void requestStop()
    {
        // A stop request is passed to the delegate as STOP_CALLED.
        dispatch(SyncStatus.STOP_CALLED);
    }

    @Override
    public final boolean tryPost(Runnable expr)
    {
        return delegate.tryPost(expr);
    }
}
