package prirono;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * A blocking UDP port on a java.net DatagramSocket. Closing the port ends a pending read; an
 * interruption of the waiting thread leaves the port open, as the socket is not interruptible.
 */
public final class DatagramPort implements DatagramHandle {
    private final DatagramSocket socket;

    public DatagramPort() throws IOException {
        // Unbound, so the reuse flag can be set before bind.
        socket = new DatagramSocket(null);
    }

    @Override
    public void setReuseAddress(boolean on) throws IOException {
        socket.setReuseAddress(on);
    }

    @Override
    public void bind(InetEndpoint local) throws IOException {
        socket.bind(new InetSocketAddress(local.getIp().toInetAddress(), local.getPort()));
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    /** Waits for the next datagram and reads it into packet, with its length and source. */
    void sendPacket(Datagram packet) throws IOException {
        DatagramPacket received = new DatagramPacket(packet.getData(), packet.getData().length);
        socket.receive(received);
        packet.setLength(received.getLength());
        packet.setAddress(new EndPoint(received.getAddress(), received.getPort()));
    }

    /** Sends the bytes of packet to its address. */
    void sendPacketTimed(Datagram packet, int flags) throws IOException {
        EndPoint to = packet.getAddress();
        socket.send(new DatagramPacket(packet.getData(), 0, packet.getLength(), new InetSocketAddress(to.toInetAddress(), to.getPort())));
    }

    /** Drops an interruption that was not a close, so the next read waits again. */
    void rejectOperation() {
        Thread.interrupted();
    }
}
