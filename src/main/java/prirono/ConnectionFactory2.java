package prirono;

import java.io.IOException;

import prirono.util.xml.XmlElement;

/**
 * Java UDP ports for a UdpSocketFactory, numbered like the other socket factories.
 */
public final class ConnectionFactory2 {
    private final int id;

    public ConnectionFactory2(final XmlElement source, final int id) {
        this.id = id;
    }

    /** Opens a port bound to the address; reuse is set for shared addresses before the bind. */
    DatagramPort openPort(final UdpAddress address) throws IOException {
        final DatagramPort port = new DatagramPort();
        try {
            port.setReuseAddress(address.shared);
            port.bind(new InetEndpoint(address.address.getAddress(), address.address.getPort()));
        } catch (IOException e) {
            // A failed bind closes the port so it does not leak.
            port.close();
            throw e;
        }
        return port;
    }

    @Override
    public String toString() {
        return "JavaUDP #" + id;
    }
}
