/*
 * Listener over a stream packet protocol. The constructor opens the underlying transport with this
 * object as result handler and attaches it as child "basestream". Each result it handles becomes a
 * new stream for the reported route, passed on through onEvent.
 */
package prirono;

import prirono.util.OctoBuffer;

public final class StreamPacketListener extends SocketListener implements ResultHandler {
    final StreamPacketProtocol stream;
    final ListenerHandler packet;

    StreamPacketListener(final StreamPacketProtocol protocol, final NetContext spec) {
        super(spec.component, protocol);
        this.stream = protocol;
        this.attach(this.packet = protocol.transport.openWithOptions(spec, this), "basestream", false);
    }

    @Override
    public void handle(final OctoBuffer buffer, final PacketBase route) {
        // The buffer is not used; only the route determines the stream.
        this.onEvent(StreamPacketProtocol.createStream(this.stream, route));
    }

    @Override
    public String toString() {
        return (this.receiver != null) ? ("streampacket listener --> " + this.receiver) : ("streampacket listener on " + this.stream);
    }
}
