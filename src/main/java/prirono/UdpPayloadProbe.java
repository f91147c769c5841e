package prirono;

import prirono.syncexec2.RunnableComponent;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.BufferEmptyException;
import prirono.util.OctoBuffer;

/**
 * Checks which UDP payload sizes reach an endpoint and come back. One datagram goes out per size,
 * carrying its index; it ends with 40001 once every size was answered, or with 40120 on timeout.
 */
public final class UdpPayloadProbe extends RunnableComponent implements ResultListener {
    private final AbstractStreamFactory endpoint;
    private final FreshDatagramHandler pipe;
    private final int[] sizes;
    private final boolean[] answered;
    private int pendingCount;
    private DatagramSocketBase socket;

    public UdpPayloadProbe(SyncTSComponent c, AbstractStreamFactory endpoint, ConnectionOptions co, int[] sizes) {
        super(c);
        this.endpoint = endpoint;
        this.sizes = sizes;
        answered = new boolean[sizes.length];
        pendingCount = sizes.length;
        pipe = endpoint.createChannel(c.getClockTimer(), co);
    }

    @Override
    protected void onInit() {
        pipe.addCompletion(new UdpConnectTask(this, pipe));
    }

    @Override
    public void onResult(ReceivedDatagram packet) {
        OctoBuffer b = packet.getDataView();
        try {
            int i = b.readInt();
            if (i < 0 || i >= sizes.length || answered[i])
                return;
            answered[i] = true;
            Logger.logLevel("UDP payload of " + sizes[i] + " bytes came back", 15, "pe.UdpPay");
            if (--pendingCount == 0)
                shutdownWithCode(40001);
        } catch (BufferEmptyException e) {
            Logger.logLevel("Discarding too short UDP", 15, "pe.UdpPay");
        }
    }

    // Accessors for UdpConnectTask.
    /** The connect failed: the probe ends with the pipe's status. */
    static void waitFor(UdpPayloadProbe probe, FreshDatagramHandler failed) {
        probe.adoptStatus(failed);
    }

    static void setSocket(UdpPayloadProbe probe, DatagramSocketBase socket) {
        probe.socket = socket;
    }

    static DatagramSocketBase getSocket(UdpPayloadProbe probe) {
        return probe.socket;
    }

    static void attachListener(UdpPayloadProbe probe, DatagramSocketBase socket) {
        socket.attachTo(probe, "udp");
    }

    /** Sends one datagram of each size, then waits 5000 ms for the answers. */
    static void runSendTests(UdpPayloadProbe probe) {
        for (int i = 0; i < probe.sizes.length; i++) {
            OctoBuffer packet = new OctoBuffer(probe.sizes[i]);
            packet.writeInt(i);
            while (packet.size() < probe.sizes[i])
                packet.writeByte(0);
            probe.socket.send(packet, probe.endpoint);
        }
        probe.scheduleRunnable(5000L, probe.createStatusRunnable(40120));
    }
}
