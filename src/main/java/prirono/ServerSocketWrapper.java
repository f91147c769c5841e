/*
 * Adapts an NIO ServerSocketChannel to the resource opener interface. connect binds the channel,
 * openStream accepts one pending connection and wraps it, and getEndpoint reports the bound local
 * address.
 */
package prirono;

import java.io.IOException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelectableChannel;

public final class ServerSocketWrapper extends SelectableChannelAdapter implements ResourceOpener {
    ServerSocketChannel channel;

    @Override
    AbstractSelectableChannel getChannel() {
        return this.channel;
    }

    @Override
    public void setNoDelay(final boolean enabled) {
        try {
            // Controls SO_REUSEADDR on the listening socket; a failure is logged, not thrown.
            this.channel.socket().setReuseAddress(enabled);
        } catch (IOException e) {
            Logger.log((Object) ("When setting reuseAddress: " + e), (String) null, 138, "nio");
        }
    }

    ServerSocketWrapper(final ServerSocketChannel channel) {
        this.channel = channel;
    }

    @Override
    public TcpConnection openStream() throws IOException {
        final SocketChannel accept = this.channel.accept();
        // accept returns null on a non-blocking channel with nothing pending, and that null is
        // passed through.
        return (accept == null) ? null : new NioSocketConnection(accept, true);
    }

    @Override
    public EndPoint getEndpoint() {
        return SocketAddresses.fromSocketAddress(this.channel.socket().getLocalSocketAddress());
    }

    @Override
    public void connect(final EndPoint address) throws IOException {
        // A null endpoint binds to a null address, letting the system pick an ephemeral port and a
        // local address.
        this.channel.socket().bind((address == null) ? null : SocketAddresses.toSocketAddress(address));
    }
}
