package prirono;

import prirono.syncexec2.SyncTSComponent;

/**
 * A named scope of counters that opens them on its request tracker under its own name.
 */
public class ScopedConnector {
    public final QualifiedName name;
    public final RequestTracker delegate;

    public ScopedConnector(QualifiedName name, RequestTracker delegate) {
        this.name = name;
        this.delegate = delegate;
    }

    protected ScopedConnector(ScopedConnector src) {
        this(src.name, src.delegate);
    }

    /** A counter with no value until it is first set */
    public final Schedulable openTunnel(String counter, long flags) {
        return delegate.createUntimedRequest(name.withBase(counter), flags);
    }

    public final Schedulable openChannel(String counter, long flags, long initialValue) {
        return delegate.createRequest(name.withBase(counter), flags, initialValue);
    }

    public final ScopedConnector newScope(String scope) {
        return new ScopedConnector(name.withBase(scope), delegate);
    }

    /** Runs the task whenever the counters are gathered */
    public final void runDeferred(Runnable task) {
        delegate.addCallback(task);
    }

    public SyncTSComponent getComponent() {
        return delegate.getComponent();
    }
}
