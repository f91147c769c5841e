/*
 * Turns an HTTP 1.0 exchange into a socket. Outgoing bytes go to the PacketBase stream after a 200
 * header with no Content-Length that carries the client id. Incoming bytes come from the bodies of
 * requests that arrive on this socket's own listening sub-path. accept appends each body to buffer
 * and readUpTo drains it. updateHandler queues the cleanup task at most once, guarded by
 * cleanupScheduled. Writes are refused until writeEnabled is set through the static accessors, and
 * the package-level static helpers give the tasks built here access to private state.
 */
package prirono;

import prirono.syncexec2.SampledComponent;
import prirono.syncexec2.ShutdownState;
import prirono.syncexec2.Status;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

public final class Http10StreamSocket2 extends
AbstractSyncSocket
implements NamedLookup {

    private final Http10Stream inbound;
    private final HttpResponseHeader okResponse;
    private final HttpResponseHeader noContentResponse;
    private final HttpResponseHeader writeHeader;
    private final PacketBase stream;
    private ScheduledConnection httpTrans;

    private long bytesWritten;

    private long bytesRead;

    /**
     * A closed socket gives -1. Otherwise any positive request sets readBusy before it is known
     * whether buffer holds data, and the count that drainTo moves is added to bytesRead.
     */
    @Override
    public int readUpTo(final OctoBuffer dst,
            final int requestedLength) {
        final int result;
        if (isClosed()) {
            result = -1;
        } else {
            if (requestedLength > 0) {
                readBusy = true;
            }
            result = dst.drainTo(this.buffer, requestedLength);
            this.bytesRead += result;
        }
        return result;
    }

    private final OctoBuffer buffer = new OctoBuffer();
    private final Http10Stream outbound;

    /**
     * Returns the constant 1 << 24 (16777216) whatever the token.
     */
    @Override
    public int indexOf(final String token) {
        return 1 << 24;
    }

    /**
     * Stays false until setWriteEnabled changes it. While false, writeFromLimit returns 0 and
     * write handlers are kept only by the superclass, not passed to stream.
     */
    private boolean writeEnabled;
    private final Runnable finishAction = new IdleShutdownTask(this);
    private final Runnable readAction = new EssentialShutdownTask2(this);
    /**
     * Cleared only through setCleanupScheduled. Until then, repeated updateHandler calls do not
     * enqueue cleanupAction again.
     */
    private boolean cleanupScheduled;
    private final Runnable cleanupAction = new DrainTask(this);

    private boolean hasBufferedData() {
        return !this.buffer.isEmpty();
    }

    @Override
    protected void updateHandler() {
        if (!this.cleanupScheduled) {
            getComponent().enqueueReady(this.cleanupAction);
            this.cleanupScheduled = true;
        }
    }

    /**
     * Returns 0 without reading z when the socket is closed or writes are disabled. Once stream
     * reports finished, its state is adopted as this socket's status, and the cast requires stream
     * to implement ShutdownState.
     */
    @Override
    public int writeFromLimit(final DataReader z,
            final int maxBytes) {
        int amount;
        if (isClosed() || !this.writeEnabled) {
            amount = 0;
        } else {
            amount = this.stream.writeFromLimit(z, maxBytes);
            if (this.stream.isFinished()) {
                adoptStatus((ShutdownState) this.stream);
            }
            this.bytesWritten += amount;
        }
        return amount;
    }

    /**
     * Always reports 32768 bytes, whatever is actually buffered.
     */
    @Override
    public int available() {
        return 32768;
    }

    @Override
    public String toString() {
        return "HTTP 1.0 stream socket " + this.getOutputStream()
                + " <-> " + this.getInputStream();
    }

    /**
     * Only marks that the next accepted request gets the 204 response instead of 200.
     */
    @Override
    protected void onShutdown() {
        this.trailerPending = true;
    }

    /**
     * The body is always buffered and finishAction is scheduled again 60000 ms ahead. A path
     * ending in FIN removes readAction and stops the listener; its body stays in buffer but does
     * not trigger updateHandler. error is true only for a non-FIN request with a non-empty body.
     */
    @Override
    public void accept(final HttpRequest p) {
        final HttpRequestHeader r = p.getRequestHeader();
        this.buffer.writeFrom(r.getBodyStream());
        getComponent().scheduleAfterDelay(60000L,
                this.finishAction);
        final boolean error;
        if (r.getPath().endsWith("FIN")) {
            this.httpTrans.removeRunnable(this.readAction);
            this.httpTrans.requestStop();
            error = false;
        } else {
            error = r.getBodyLength() > 0;
        }
        if (error) {
            updateHandler();
        }

        // trailerPending is consumed, so after a shutdown only the first request gets 204 and
        // later ones get 200 again.
        if (this.trailerPending) {
            this.trailerPending = false;
            p.sendResponse(this.noContentResponse);
        } else {
            p.sendResponse(this.okResponse);
        }
    }

    private boolean trailerPending;

    /**
     * Order matters here. The three response headers are built first, then the stream is attached
     * and the write header is posted through the sampler. Pending bytes are buffered before the
     * listener exists, so data that arrived early is readable.
     */
    public Http10StreamSocket2(final Http10Stream data,
            final NetContext root,
            final HttpAddress parentPath1, final PacketBase stream1,
            final DataReader pending1,
            final String clientId) {
        super(stream1.getComponent());
        this.inbound = data;
        final EndPoint clientEndPoint = stream1.getInputStream()
                .getSecurity();
        final HttpAddress outboundPath = new HttpAddress(
                clientEndPoint, "/(client)", "http://"
                        + clientEndPoint.toString());
        this.outbound = new Http10Stream(outboundPath);
        this.okResponse = new HttpResponseHeader();
        this.okResponse.setStatusCode(200);
        this.okResponse.setHeaderValue(HeaderName.CACHE_CONTROL, "no-cache");
        this.okResponse.setProtocol("HTTP/1.0");
        this.noContentResponse = new HttpResponseHeader();
        this.noContentResponse.setStatusCode(204);
        this.noContentResponse.setHeaderValue(HeaderName.CACHE_CONTROL,
                "no-cache");
        this.noContentResponse.setProtocol("HTTP/1.0");
        this.writeHeader = new HttpResponseHeader();
        this.writeHeader.setStatusCode(200);
        this.writeHeader.setHeaderValue(HeaderName.CACHE_CONTROL, "no-cache");
        this.writeHeader.setProtocol("HTTP/1.0");
        this.writeHeader.removeHeader(HeaderName.CONTENT_LENGTH);
		this.writeHeader.setHeaderValue(Http10Stream.CLIENT_ID_HEADER, clientId);

        this.stream = stream1;
        attachTask(stream1);
        Logger.logLevel(
                "Writing write header\n" + this.writeHeader + "\nto "
                        + this.getInputStream()
                        + "",
                15,
                "http10sc");
        final SampledComponent sampler = new SampledComponent(stream1,
                this.writeHeader.toBytes());
        sampler.post(new Http10WriteHeaderTask(this,
                sampler));
        attachTask(sampler);
        if (!pending1.isEmpty()) {
            this.buffer.writeFrom(pending1);
            this.updateHandler();
        }
        // For example, parent path "/poll" and client id "abc" give the listening path
        // "/poll/abc".
        final String subPath = parentPath1.path + "/" + clientId;
        this.httpTrans = new HttpAddress(parentPath1.parent, subPath,
                parentPath1.host, parentPath1.nodelayMode).listen(
                root, this);
        attachTask(this.httpTrans);
        this.httpTrans.post(this.readAction);
        // The sampler starts and a restart is scheduled at 20000. finishAction is both timed for
        // 60000 ms and posted once-wrapped alongside the shutdown task.
        sampler.start();
        sampler.scheduleRestart(20000);
        getComponent().scheduleAfterDelay(60000L,
                this.finishAction);
        post(getComponent().wrapOnce(this.finishAction));
        post(new Http10ShutdownTask(this));
    }

    /**
     * getOutputStream returns inbound and getInputStream returns outbound, and toString prints
     * them in that order.
     */
    @Override
    public ComponentRoute getOutputStream() {
        return this.inbound;
    }

    @Override
    public ComponentRoute getInputStream() {
        return this.outbound;
    }

    @Override
    public Object handleControl(final int intfo,
            final Object r) {
        return this.stream.handleControl(intfo, r);
    }

    /**
     * The write handler is passed to stream only while writeEnabled is true, but the superclass
     * always records it.
     */
    @Override
    public void installWriteHandler(final Callback2 task) {
        if (this.writeEnabled) {
            this.stream.installWriteHandler(task);
        }
        super.installWriteHandler(task);
    }

    @Override
    public void removeWriteHandler(final Callback2 task) {
        if (this.writeEnabled) {
            this.stream.removeWriteHandler(task);
        }
        super.removeWriteHandler(task);
    }

    static boolean notifyStreamEnd(final Http10StreamSocket2 socket,
            final ShutdownState state) {
        return socket.adoptStatus(state);
    }

    static PacketBase getStream(final Http10StreamSocket2 socket) {
        return socket.stream;
    }

    static long getBytesWritten(final Http10StreamSocket2 socket) {
        return socket.bytesWritten;
    }

    static long getBytesRead(final Http10StreamSocket2 socket) {
        return socket.bytesRead;
    }

    static HttpResponseHeader getWriteHeader(final Http10StreamSocket2 socket) {
        return socket.writeHeader;
    }

    static boolean checkBufferedData(final Http10StreamSocket2 socket) {
        return socket.hasBufferedData();
    }

    static void setWriteEnabled(final Http10StreamSocket2 socket,
            final boolean enabled) {
        socket.writeEnabled = enabled;
    }

    static void setCleanupScheduled(final Http10StreamSocket2 socket,
            final boolean scheduled) {
        socket.cleanupScheduled = scheduled;
    }

    static ScheduledConnection getHttpTrans(final Http10StreamSocket2 socket) {
        return socket.httpTrans;
    }

    static boolean complete(final Http10StreamSocket2 socket,
            final Status status) {
        return socket.shutdownWith(status);
    }
}
