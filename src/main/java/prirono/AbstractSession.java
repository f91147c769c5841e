package prirono;

import prirono.syncexec2.RunnableComponent;
import prirono.syncexec2.SyncTSComponent;

/**
 * One HTTP request on a component. Subclasses send it and set response once the reply header
 * has been read and accepted.
 */
public abstract class AbstractSession extends RunnableComponent {
    /** Largest reply accepted; 0 keeps the subclass's own limit. */
    public long maxSize;

    /** Decides whether a reply header counts as accepted. */
    public ProbeFilter priority = ProbeFilter.DEFAULT;

    /** Told the amount of data received, or null. */
    public Acceptor ioSession;

    /** Sees the reply header before the body is read, or null. */
    public PacketFilter handler;

    protected HttpResponseHeader response;

    protected AbstractSession(SyncTSComponent component) {
        super(component);
    }

    /**
     * Returns null until the reply header has been accepted.
     */
    public final HttpResponseHeader getValidatedState() {
        return response;
    }

    public abstract String getName();
}
