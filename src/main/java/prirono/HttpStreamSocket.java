package prirono;

import prirono.util.ByteSequence;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * Client end of an HTTP/1.1 stream socket: data comes in through "/read/n" requests
 * (Http11ReadChannel) and goes out as "/write/n" POSTs (HttpWriteChannel), both sent to the
 * stream address the handshake gave.
 */
public final class HttpStreamSocket extends AbstractSyncSocket
{
    boolean readRequested;
    boolean writeRequested;
    final ConnectionEndpoint carrier;
    final HttpStreamProtocol route;
    final HttpAddress address;
    final int version;
    final int flowId;
    private final Http11ReadChannel reader;
    private final HttpWriteChannel writer;

    public HttpStreamSocket(ConnectionEndpoint carrier, HttpStreamProtocol route, HttpAddress address, int version, int flowId)
    {
        super(carrier.getComponent());
        this.carrier = carrier;
        this.route = route;
        this.address = address;
        this.version = version;
        this.flowId = flowId;
        reader = new Http11ReadChannel(this);
        writer = new HttpWriteChannel(this, component);
        registerTask(reader);
        attachTask(writer);
        reader.start();
        writer.start();
    }

    /** Fixed 32768, as on the other HTTP stream sockets. */
    @Override
    public int available()
    {
        return 32768;
    }

    /** The Host header: the stream address's host name, else the text of its parent route. */
    String hostHeader()
    {
        return address.host != null ? address.host : String.valueOf(address.getParent());
    }

    String localName()
    {
        return String.valueOf(carrier);
    }

    String remoteName()
    {
        return address.toString();
    }

    @Override
    public int readUpTo(final OctoBuffer into, final int limit)
    {
        return reader.read(into, limit);
    }

    @Override
    public int writeFromLimit(final DataReader from, final int bytes)
    {
        return writer.write(from, bytes);
    }

    @Override
    public ComponentRoute getInputStream()
    {
        return route;
    }

    @Override
    public ComponentRoute getOutputStream()
    {
        return route;
    }

    /** No socket controls over HTTP, as in HttpStream. */
    @Override
    public Object handleControl(final int code, final Object value)
    {
        return null;
    }

    @Override
    protected void onShutdown()
    {
        writer.finish();
    }

    @Override
    public String toString()
    {
        return "HTTP/1.1 stream socket " + localName() + " <-> " + remoteName();
    }

    /** Takes up to count bytes off the data as the body of one write request. */
    static ByteSequence takeBody(final DataReader data, final int count)
    {
        final byte[] body = new byte[count];
        return new OctoBuffer(body, 0, data.readRange(body, 0, count));
    }

    /** The stream header that the framed replies carry: this socket's version and flow id. */
    static ProtocolHeader headerOf(final HttpStreamSocket socket)
    {
        return new ProtocolHeader(socket.version, socket.flowId);
    }

    /** Incoming data is ready: the read handler runs. */
    static boolean startSenderLoop(final HttpStreamSocket socket)
    {
        return socket.dispatch(true, false);
    }

    /** The write channel takes data again: the write handler runs. */
    static boolean startProberLoop(final HttpStreamSocket socket)
    {
        return socket.dispatch(false, true);
    }
}
