package prirono;

import java.io.IOException;

import prirono.syncexec2.SyncStatus;

/**
 * UDP sockets on Java datagram ports. Each open binds a new port and starts its reader.
 */
public final class UdpSocketFactory implements ConnectionFactory {
    final ConnectionFactory2 ports;

    public UdpSocketFactory(final ConnectionFactory2 ports) {
        this.ports = ports;
    }

    @Override
    public UdpSocket open(final NetContext nc, final UdpAddress address) {
        DatagramPort port;
        try {
            port = ports.openPort(address);
        } catch (IOException e) {
            Logger.logLevel((Object) ("Cannot bind UDP socket to " + address + ": " + e.getMessage()), 10, "socksys");
            // The caller checks isRunning, so a failed bind still yields a socket, stopped at once
            // on a closed port (its reader then ends as it is closing).
            try {
                port = new DatagramPort();
                port.close();
            } catch (IOException none) {
                // Not even an unbound channel can be opened: there is no UDP at all.
                throw new IllegalStateException("No UDP channel: " + none.getMessage());
            }
            final UdpReader failed = new UdpReader(nc.component, address, port);
            failed.stop(new SyncStatus("UDP bind failed: " + e.getMessage()));
            return failed;
        }
        return new UdpReader(nc.component, address, port);
    }

    @Override
    public UdpSocket open(final NetContext nc, final IpAddress2 address) {
        // Any free port on the address.
        return open(nc, new UdpAddress(new EndPoint(address, 0)));
    }

    @Override
    public String toString() {
        return "UDP sockets on " + ports;
    }
}
