package prirono;

import prirono.syncexec2.SyncTSComponent;
import prirono.util.OctoBuffer;

/**
 * The UDP payload operation of a UdpExamOperation: sends one datagram of the payload size the
 * client info asked for over the port that answered, and ends with 40001 when a reply comes.
 */
public final class ProxyUdpResponse extends prirono.syncexec2.SyncOperation
        implements Runnable, ResultListener {
    private final GridgramElement route;
    private final int packetSize;
    private FreshDatagramHandler connector;

    ProxyUdpResponse(SyncTSComponent component, GridgramElement route, int packetSize) {
        super(component);
        this.route = route;
        this.packetSize = packetSize;
    }

    @Override
    protected void doStart() {
        connector = route.createChannel(component.getClockTimer(), ConnectionOptions.DIRECT);
        addCompletion(prirono.util.Cancellers.cancelTask(connector, this));
        connector.addCompletion(this);
    }

    /** The connect attempt finished: a failure ends this with its code, else the payload is sent. */
    @Override
    public void run() {
        if (!connector.isDone()) {
            shutdownWithCode(connector.getStatusCode());
            return;
        }
        DatagramSocketBase socket = connector.getSocket();
        addCompletion(prirono.util.Cancellers.cancelTask(socket, this));
        socket.setListener(this);
        // The payload is packetSize zero bytes; the reply's content is not checked.
        OctoBuffer payload = new OctoBuffer(packetSize);
        payload.write(new byte[packetSize]);
        socket.send(payload, route);
    }

    @Override
    public void onResult(ReceivedDatagram packet) {
        Logger.log((Object) ("UDP payload of " + packetSize + " bytes answered with "
                + packet.getDataView().size()), 15, "pe.UdpExO");
        shutdownWithCode(40001);
    }

    boolean isComplete() {
        return isDone();
    }

    /** The client info asked for a payload the probes can carry. */
    boolean isValid() {
        return packetSize > 0;
    }

    int getPacketSize() {
        return packetSize;
    }
}
