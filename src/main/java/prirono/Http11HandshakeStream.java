/*
 * Serves the handshake of a streaming HTTP transport. Each request accepted here gets a sequence
 * number, a negotiated version and a flow id in a 200 octet-stream reply, and its connection is
 * then handed to a new HttpStream on a per-sequence URL. Requests attached later become the
 * currentRequest whose path accept extends. The sequence counter starts at a secure random value
 * and grows by one per accepted request.
 */
package prirono;

import prirono.util.ArraySort;
import prirono.util.BufferEmptyException;
import prirono.util.CharsetUtil;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;
import prirono.RandomSource;

/**
 * Answers handshake requests on an ".../init" URL with a fresh stream id and
 * the negotiated protocol version, then hands the connection on to an
 * HttpStream.
 */
public final class Http11HandshakeStream extends ReceiverTransport implements
        NamedLookup
{
    final HttpStreamProtocol context;
    private final NetContext connection;
    private final HttpAddress initRequest;
    HttpStreamProtocol currentRequest;
    private long sequence;

    Http11HandshakeStream(HttpStreamProtocol context, NetContext connection,
            HttpAddress initAddress)
    {
        super(connection, context);
        this.context = context;
        this.connection = connection;
        this.initRequest = initAddress;
        this.currentRequest = context;
        // The int is widened with its sign, so the first sequence number may be negative.
        int x = RandomSource.getInstance().getSecureRandom().nextInt();
        sequence = x;
    }

    @Override
    public int indexOf(String string)
    {
        // The same value, 1048576, comes back for any string.
        return 1024 * 1024;
    }

    @Override
    protected void onAttached(ConfigElement newRequest)
    {
        if (newRequest == initRequest)
            return;
        HttpAddress request = (HttpAddress) newRequest;
        String path = request.path;
        // Attached paths must end in "/init"; for example, "/chat/init" becomes "/chat", which
        // later stream URLs extend.
        Assert.check(path.endsWith("/init"));
        request = request.withPath(CharsetUtil.dropLast(path,
                "/init".length()));
        currentRequest = new HttpStreamProtocol(request, context.attributes);
        attach(currentRequest);
    }

    private long nextSequence()
    {
        return sequence++;
    }

    @Override
    public void accept(HttpRequest req)
    {
        long sequenceNumber = nextSequence();
        // The flow id is the low 32 bits of the sequence number.
        int flowId = (int) (sequenceNumber);

        DataReader frameSource = req.getRequestHeader().getBodyStream();
        // the version is 1 unless the body starts with the magic bytes
        // followed by a version number
        int version = 1;
        // Parsing is tried only when more bytes are available than the magic prefix, which leaves
        // room for a version after it.
        if (frameSource.available() > HttpStreamProtocol.getInitPayload().length) {
            try {
                if (ArraySort.equal(frameSource.read(0,
                        HttpStreamProtocol.getInitPayload().length),
                        HttpStreamProtocol.getInitPayload())) {
                    frameSource.skip((long) HttpStreamProtocol.getInitPayload().length);
                    version = frameSource.readInt();
                } else if (frameSource.peekInt(0) == 1861205949) {
                    Logger.log((Object) (this + " : "
                            + "magic bytes seems to have been recoded "
                            + "from Latin-1 to UTF-8"), 5, "httpstream");
                }
            } catch (BufferEmptyException itsTooBadToShow) {
                // we wanted more than the buffer had
                Logger.log((Object) ("Error in "
                        + "SocketAddressHttp11Stream "
                        + "handshake with "
                        + req.getEndpoint().toString()), 10, "httpstream");
                // A body too short for the reads stops the request, and no reply is sent.
                req.register(prirono.syncexec2.SyncStatus.STOP_CALLED);
                return;
            }
        }

        // Versions above 2 are lowered to 2, so 5 becomes 2. Zero or negative versions are refused
        // with a stop.
        int usedVersion = Math.min(version, 2);
        if (usedVersion < 1) {
            Logger.log((Object) ("Error in "
                    + "SocketAddressHttp11Stream "
                    + "handshake with "
                    + req.getEndpoint().toString()
                    + ", illegal protocol version"), 10, "httpstream");
            req.register(prirono.syncexec2.SyncStatus.STOP_CALLED);
            return;
        }
        // Reply body: the decimal sequence number, one version byte, then the flow id.
        OctoBuffer ch = new OctoBuffer();
        ch.writeString(Long.toString(sequenceNumber));
        ch.writeByte(usedVersion);
        ch.writeInt(flowId);

        String requestVersion = req.getRequestHeader().getProtocolVersion();
        boolean requestIs11 = requestVersion != null
                && requestVersion.equalsIgnoreCase("HTTP/1.1");
        HttpResponseHeader headr = new HttpResponseHeader();
        headr.setStatusCode(200);
        // The reply names HTTP/1.1 only when the request did (in any letter case); otherwise it
        // uses HTTP/1.0.
        headr.setProtocol(requestIs11 ? "HTTP/1.1" : "HTTP/1.0");
        headr.setHeaderValue(HeaderName.CACHE_CONTROL, "no-cache");
        headr.setContentType("application/octet-stream");
        headr.setBody(ch);

        EndPoint targetAddress = req.getRoute().getSecurity();

        req.sendResponse(headr);

        // The stream lives under the current request's path plus the sequence number; for example,
        // "/chat" and 42 give "/chat/42". frameSource passes on whatever body follows the version.
        String url = this.currentRequest.transport.path
                + "/" + sequenceNumber;
        HttpAddress address = this.currentRequest.transport.withPath(url);
        HttpStreamProtocol ctx = new HttpStreamProtocol(new HttpAddress(
                targetAddress, "/(client)", "http://"
                        + targetAddress.toString()));
        HttpStream stream = new HttpStream(connection.component,
                currentRequest, ctx, connection, address, frameSource,
                requestIs11, usedVersion, flowId);
        handle(null, stream);
    }
}
