package prirono;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

/**
 * A blocking UDP port on a java.nio DatagramChannel. Closing the port, or interrupting the
 * thread that waits on it, ends a pending read.
 */
public final class DatagramPort implements DatagramHandle {
    private final DatagramChannel channel;

    public DatagramPort() throws IOException {
        channel = DatagramChannel.open();
    }

    @Override
    public void setReuseAddress(boolean on) throws IOException {
        channel.socket().setReuseAddress(on);
    }

    @Override
    public void bind(InetEndpoint local) throws IOException {
        channel.bind(new InetSocketAddress(local.getIp().toInetAddress(), local.getPort()));
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }

    /** Waits for the next datagram and reads it into packet, with its length and source. */
    void sendPacket(Datagram packet) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(packet.getData());
        InetSocketAddress from = (InetSocketAddress) channel.receive(buffer);
        packet.setLength(buffer.position());
        packet.setAddress(new EndPoint(from.getAddress(), from.getPort()));
    }

    /** Sends the bytes of packet to its address. */
    void sendPacketTimed(Datagram packet, int flags) throws IOException {
        EndPoint to = packet.getAddress();
        channel.send(ByteBuffer.wrap(packet.getData(), 0, packet.getLength()), new InetSocketAddress(to.toInetAddress(), to.getPort()));
    }

    /** Drops an interruption that was not a close, so the next read waits again. */
    void rejectOperation() {
        Thread.interrupted();
    }
}
