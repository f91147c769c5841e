package prirono;

/**
 * Receive half of TcpConnection3: keeps the received segments in a ReceiveWindow, opened at the
 * peer's SYN, and writes the acks, the resend request and the window end into outgoing packets.
 * The flow control channel counts the received packets and hands out the peer's send credit.
 */
final class SegmentReceiver {
    private final MessageFlags settings;
    private final ConnectionConfig config;
    private final TimeSource3 clock;
    private final Channel2 flowControl;

    /** Null until the peer's SYN has given the first sequence number. */
    private ReceiveWindow window;

    /** One past the highest sequence number received; the peer checks it is not below ack. */
    private long highest;

    /** Received data packets not yet acknowledged. */
    private int pendingAcks;

    private boolean finReceived;

    /** The missing segment to ask for in the next packet, or -1. */
    private long requestId = -1L;

    /** The segment last asked for, so one gap is asked for once per packet that shows it. */
    private long lastRequested = -1L;

    /** Counts the resend requests; the peer echoes it in the resent packet. */
    private byte ping;

    SegmentReceiver(MessageFlags settings, ConnectionConfig config, TimeSource3 clock, Channel2 flowControl) {
        this.settings = settings;
        this.config = config;
        this.clock = clock;
        this.flowControl = flowControl;
    }

    /**
     * Returns 10000 when the packet is accepted; duplicates are accepted too (they are resends), and
     * only get acked again. Data before the SYN gives 40104, data after a linger close 40120.
     */
    int processPacket(DataPacket packet) {
        if (!packet.hasData) {
            return 10000;
        }
        if (window == null) {
            if (!packet.syn) {
                return 40104;
            }
            window = new ReceiveWindow(settings.label, packet.seq, settings, config);
            highest = packet.seq;
        }
        final int status = window.onPacket(packet);
        if (status != 10000 && status != -1) {
            return status;
        }
        finReceived |= packet.fin;
        highest = Math.max(highest, packet.seq + 1L);
        pendingAcks++;
        flowControl.sendPacket(packet, clock.now(), packet.retransmit);
        final long next = window.getNextSequence();
        // A gap below the highest received segment: the first missing one is asked for once, and
        // the drop is reported to the flow control, recovering for one maxRtt.
        if (highest > next && next != lastRequested) {
            requestId = next;
            lastRequested = next;
            ping++;
            flowControl.checkWindow(1, clock.now() + config.maxRtt);
        }
        return 10000;
    }

    /**
     * Writes the receive state into the packet. Returns 0 when an ack must go out now (a resend
     * request, maxDelayedAcks reached, or credit to hand out), 1 when acks wait, 2 when nothing does.
     */
    int fillOutgoing(DataPacket packet) {
        if (window != null) {
            packet.ack = window.getNextSequence();
            packet.maxAckPending = highest;
            packet.max = window.getWindowEnd();
        }
        packet.ping = ping;
        packet.hasRequest = requestId >= 0L;
        if (packet.hasRequest) {
            packet.requestId = requestId;
        }
        if (requestId >= 0L || pendingAcks >= config.maxDelayedAcks || pendingAcks > 0 && flowControl.isOpen()) {
            return 0;
        }
        return pendingAcks > 0 ? 1 : 2;
    }

    /** The packet filled by fillOutgoing goes out: it carries the credit, and the acks are sent. */
    void reset(DataPacket packet) {
        flowControl.write(packet);
        flowControl.close();
        pendingAcks = 0;
        requestId = -1L;
    }

    boolean hasPendingReceive() {
        return finReceived;
    }

    /** Switches the window to linger close; false while the user has not read all data. */
    boolean isWindowFull() {
        return window == null || window.tryClose();
    }

    boolean hasAllSegments() {
        return window != null && window.isDrained();
    }

    /** -1 when nothing more is awaited (no SYN yet, or everything up to the FIN received). */
    long getNextSeq() {
        return window == null || window.isDrained() ? -1L : window.getNextSequence();
    }

    int getWindowSize() {
        return window == null ? 0 : window.getBufferedBytes();
    }

    DataPacket2 getReceiveBuffer() {
        return window == null ? null : window.takeNext();
    }

    /** The resend timer ran out: the flow control starts again, and the gap is asked for again. */
    void flush() {
        flowControl.flush();
        lastRequested = -1L;
        if (window != null && highest > window.getNextSequence()) {
            requestId = window.getNextSequence();
        }
    }

    String dump() {
        return window == null ? "no SYN received"
                : "next " + window.getNextSequence() + ", highest " + highest + ", buffered "
                        + window.getBufferedBytes() + " bytes, fin " + finReceived + ", acks pending " + pendingAcks;
    }
}
