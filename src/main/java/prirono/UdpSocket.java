package prirono;

import prirono.syncexec2.Status;
import prirono.syncexec2.SyncStatus;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.OctoBuffer;

/**
 * A datagram socket bound to a local UDP address. A thread of its own reads the datagrams and
 * hands them to the listener; peers are plain UDP addresses.
 */
public abstract class UdpSocket extends DatagramSocketBase implements PacketFilter2, ThrowingRunnable {
    private final UdpAddress address;

    protected UdpSocket(SyncTSComponent component, UdpAddress address) {
        super(component, address);
        this.address = address;
    }

    /** Sends length bytes of buffer to remote; false if the send failed. */
    protected abstract boolean sendToAddress(Datagram datagram, OctoBuffer buffer, int length, EndPoint remote);

    /** Starts the thread that reads the datagrams. */
    protected final void activate() {
        new OctoThread2("udp " + address, this).start();
    }

    /** Hands a datagram read from the port to the listener's component. */
    protected final void receive(ReceivedDatagram datagram, long timestamp, byte[] data, int length, EndPoint from) {
        datagram.reset(timestamp, data, length, from, this);
    }

    /** Called on the reading thread; the socket shuts down on its own component. */
    protected final void failure(Status status) {
        component.scheduleMT(createRunnableFor(status));
    }

    public void stop(SyncStatus error) {
        register(error);
    }

    /** Replies to the source of a received datagram. */
    @Override
    public boolean accept(Datagram packet, OctoBuffer socketBuffer, int flags, Object subject) {
        return sendToAddress(packet, socketBuffer, flags, (EndPoint) subject);
    }

    @Override
    public boolean receiveInto(Datagram datagram, OctoBuffer buffer, int offset, AbstractStreamFactory target) {
        if (target instanceof UdpAddress) {
            return sendToAddress(datagram, buffer, offset, ((UdpAddress) target).address);
        }
        Logger.logLevel((Object) ("Cannot send from " + address + " to " + target), 5, "socksys");
        return false;
    }

    @Override
    protected int write(OctoBuffer buffer, int length, Object context) {
        return parse(buffer, length, context).hashCode();
    }

    @Override
    protected AbstractStreamFactory parse(OctoBuffer buffer, int length, Object context) {
        return new UdpAddress((EndPoint) context);
    }

    @Override
    protected boolean handle(AbstractStreamFactory from, OctoBuffer buffer, int length, Object context) {
        return from instanceof UdpAddress && ((UdpAddress) from).address.equals(context);
    }

    /** The socket stays bound to its thread; a child socket forwards to it from the other component. */
    @Override
    public DatagramSocketBase create(SyncTSComponent target, ResultListener listener) {
        ChildSocket child = new ChildSocket(target, this, null);
        child.setListener(listener);
        setListener(new ConfigApplier(child));
        return child;
    }

    @Override
    public ConfigElement getEndpoint() {
        return address;
    }

    @Override
    public AbstractStreamFactory getEndpoint2() {
        return address;
    }

    /** Nothing waits to be sent, so the socket may close at once. */
    @Override
    public int getAvailable(long timeout) {
        return 0;
    }
}
