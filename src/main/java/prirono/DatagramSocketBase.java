package prirono;

import prirono.syncexec2.LifecycleComponent;
import prirono.syncexec2.Operation;
import prirono.syncexec2.ShutdownEndpoint;
import prirono.syncexec2.Status;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.OctoBuffer;

/**
 * A datagram socket bound to one endpoint. Received datagrams go to its listener; subclasses
 * hash, parse and match the peer addresses carried in the datagrams and send to a peer.
 */
public abstract class DatagramSocketBase extends LifecycleComponent implements ShutdownEndpoint, ComponentHolder, ScheduledConnection {
    private final AbstractStreamFactory address;
    private ResultListener listener;

    protected DatagramSocketBase(SyncTSComponent component, AbstractStreamFactory address) {
        super(component);
        this.address = address;
    }

    /** Moves this socket to another component: the new socket takes over, this one closes. */
    public abstract DatagramSocketBase create(SyncTSComponent component, ResultListener listener);

    public abstract AbstractStreamFactory getEndpoint2();

    /** Sends the datagram in buffer to the peer target. */
    public abstract boolean receiveInto(Datagram datagram, OctoBuffer buffer, int offset, AbstractStreamFactory target);

    public abstract int getAvailable(long timeout);

    /** Sends buffer to target in a datagram of its own. */
    public final boolean send(OctoBuffer buffer, AbstractStreamFactory target) {
        return receiveInto(new Datagram(null), buffer, 0, target);
    }

    /** Hash of the peer address of a received datagram. */
    protected abstract int write(OctoBuffer buffer, int length, Object context);

    /** Peer address of a received datagram. */
    protected abstract AbstractStreamFactory parse(OctoBuffer buffer, int length, Object context);

    /** Whether a received datagram comes from the peer address. */
    protected abstract boolean handle(AbstractStreamFactory address, OctoBuffer buffer, int length, Object context);

    public final void setListener(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    public final ResultListener getConnection() {
        return listener;
    }

    /** The socket is usable from its creation, so the ready task is scheduled once on its component. */
    public final void whenConnected(Runnable ready) {
        getComponent().scheduleMT(ready);
    }

    /** Makes room in front of the data for the headers that sending pushes down the route. */
    public final void writeHeader(OctoBuffer buffer) {
        buffer.reserve(getEndpoint2().getDepth());
    }

    /** This socket shuts down with the owner, under the given name. */
    final void attachTo(Operation owner, String name) {
        attachNamed(owner, name);
    }

    /** Shuts this socket down with the status of its dispatcher. */
    final boolean notifyShutdown(Status status) {
        return shutdownWith(status);
    }

    /** Runs the task on this socket's component. */
    public void schedule(Runnable task) {
        component.scheduleMT(task);
    }

    // Ready while not shut down.
    public boolean isReady() {
        return !isShutdown();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + address;
    }
}
