/*
 * Subclasses supply the ConnectionSource, and extractSocket turns it into a PacketBase. A null or
 * not-ready connector is logged and yields a NullChannel with SHUTDOWN_ERROR. A shut-down
 * connector yields a NullChannel carrying its status; otherwise lookup supplies the stream.
 * createChannel always builds an HttpConnection.
 */
package prirono;

import prirono.syncexec2.SyncTSComponent;
import prirono.util.OctoBuffer;

public abstract class SocketProvider extends StreamingBase {
    public abstract ConnectionSource getConnector();

    public final PacketBase extractSocket() {
        ConnectionSource connector = this.getConnector();
        PacketBase result;
        if (connector != null && connector.isReady()) {
            if (connector.isShutdown()) {
                result = new NullChannel(component,
                        prirono.syncexec2.StatusFactory.fromContext(connector));
            } else {
                OctoBuffer buffer = new OctoBuffer();
                // lookup may fill buffer with bytes it has read ahead; if the buffer stays empty,
                // the stream is returned unwrapped.
                PacketBase stream = connector.lookup(buffer);
                // Data already read past the handshake is replayed before the socket's own input
                if (!buffer.isEmpty()) {
                    // A stream that is already a BufferedReadStream is reused rather than wrapped
                    // a second time.
                    if (!(stream instanceof BufferedReadStream)) {
                        stream = new BufferedReadStream(stream);
                    }

                    ((BufferedReadStream) stream).append(buffer);
                }

                result = stream;
            }
        } else {
            Logger.logLevel((Object) (this + " could not extract socket, after " + this.getHeaders()), 5, "socksys");
            result = new NullChannel(component,
                    prirono.syncexec2.StatusCodes.SHUTDOWN_ERROR);
        }

        return result;
    }

    public static SocketProvider createChannel(NetContext context, HttpAddress host, ConnectionOptions options,
                                               HttpRequestHeader header) {
        return new HttpConnection(context, host, options, header);
    }

    /** The response is taken as it is: the request ends without error (40001). */
    public final boolean acceptBody() {
        return shutdownWithCode(40001);
    }

    protected SocketProvider(SyncTSComponent component, HttpAddress remoteHost) {
        super(component, remoteHost);
    }
}
