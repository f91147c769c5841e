package prirono;

import prirono.util.OctoBuffer;

/**
 * The datagram a UdpExamOperation sends to a probed port.
 */
final class ProbeMessage {
    private final int peerId;
    private final int protocolId;
    private final int mtu;

    private ProbeMessage(int peerId, int protocolId, int mtu) {
        this.peerId = peerId;
        this.protocolId = protocolId;
        this.mtu = mtu;
    }

    static ProbeMessage create(int peerId, int protocolId, int mtu) {
        return new ProbeMessage(peerId, protocolId, mtu);
    }

    /** The payload: peer id, protocol id and MTU (-1 when unknown), each a 4-byte int. */
    OctoBuffer getBytes() {
        OctoBuffer buffer = new OctoBuffer(12);
        buffer.writeInt(peerId);
        buffer.writeInt(protocolId);
        buffer.writeInt(mtu);
        return buffer;
    }

    @Override
    public String toString() {
        return "ProbeMessage(peer " + peerId + ", protocol " + protocolId + ", mtu " + mtu + ")";
    }
}
