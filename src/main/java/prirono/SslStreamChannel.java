/*
 * Wraps a PacketBase socket in an SSL engine. Reads unwrap inbound records from the socket into
 * the caller's buffer, and writes wrap caller data into the engine's outbound queue. Decrypted
 * bytes beyond what a read asked for are kept in appBuffer and served first on the next read.
 * Every change is reported to stateTracker. writePacket can move the socket to another component,
 * after which this channel is shut down.
 */
package prirono;

import java.io.IOException;

import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

import prirono.syncexec2.SyncTSComponent;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

public final class SslStreamChannel extends DelegatingTransport {
    final SessionStateSync stateTracker = new SessionStateSync(this);
    private final prirono.syncexec2.ScheduledAction componentLock = new ShutdownAdapter(this, this);
    private final PacketBase socket;
    private final OctoBuffer appBuffer;
    private final Callback2 handshakeListener = new TlsFailureHandler(this);
    private String peerName = "";
    private boolean inboundDone;
    private boolean handshakeDone;
    private boolean closed;
    final SslEngineWrapper engine;
    private long bytesRead;

    @Override
    public int readBoundedImpl(OctoBuffer buf, int numBytesToRead) throws IOException {
        if (this.isShutdown()) {
            throw new prirono.syncexec2.SyncIOException();
        } else if (numBytesToRead <= 0) {
            Logger.logLevel((Object) ("read(ob, " + numBytesToRead + ")"), 138, "SSLStrCha");
            return 0;
        } else {
            this.stateTracker.addReadyFlags(4);
            int start = buf.size();
            int count;
            // Bytes pushed back by an earlier over-long unwrap are served before the socket is
            // touched. updateState runs only once appBuffer is drained, and refreshState runs
            // otherwise.
            if (!this.appBuffer.isEmpty()) {
                buf.moveFrom(this.appBuffer, numBytesToRead);
                if (this.appBuffer.isEmpty()) {
                    this.stateTracker.updateState();
                } else {
                    SessionStateSync.refreshState(this.stateTracker);
                }

                count = buf.size() - start;
                this.bytesRead += count;
                return count;
            } else if (!this.engine.needsFlush() && !this.inboundDone) {
                // Unwraps when the tracker already reports readable input or when readInbound
                // pulls more from the socket.
                if (this.stateTracker.isReadable() || this.engine.readInbound(this.socket)) {
                    this.engine.unwrap(buf);
                    SSLEngineResult.Status status = this.engine.getLastResult().getStatus();
                    if (status == SSLEngineResult.Status.OK) {
                        count = buf.size() - start;
                        // An unwrap can yield more than was asked. Asking for 100 and getting 250
                        // pushes the last 150 into appBuffer and returns 100; getting 60 returns
                        // 60.
                        if (count > numBytesToRead) {
                            this.pushBack(buf, count - numBytesToRead);
                        } else {
                            numBytesToRead = count;
                        }

                        this.stateTracker.updateState();
                        this.bytesRead += numBytesToRead;
                        return numBytesToRead;
                    } else if (status == SSLEngineResult.Status.CLOSED) {
                        // Once the engine reports CLOSED, inboundDone makes every later read
                        // return -1 as soon as appBuffer is empty.
                        this.inboundDone = true;
                        return -1;
                    } else {
                        this.stateTracker.updateState();
                        return 0;
                    }
                } else {
                    // needsFlush is checked again after readInbound: it returns -1 if the flag is
                    // now set, and otherwise 0, meaning no data yet.
                    return this.engine.needsFlush() ? -1 : 0;
                }
            } else {
                return -1;
            }
        }
    }

    @Override
    public int readBufferImpl(DataReader source) throws IOException {
        if (this.isShutdown()) {
            return 0;
        } else if (this.engine.isOutboundDone()) {
            throw new IOException("SSLStreamChannel.write(ob): outboundDone");
        } else if (source.remaining() != 0 && this.engine.getOutboundSize() == 0) {
            this.stateTracker.addReadyFlags(8);
            int before = source.remaining();

            try {
                this.engine.wrap(source);
            } catch (SSLException e) {
                // A wrap failure shuts the channel down with 40104 before the exception
                // propagates, so later writes return 0.
                this.shutdownWithCode(40104);
                throw e;
            }

            this.stateTracker.updateState();
            return before - source.remaining();
        } else {
            return 0;
        }
    }

    @Override
    public int available() {
        return 30000;
    }

    @Override
    protected void doClose() throws IOException {
        // handshakeDone acts as a run-once guard here, so every close after the first does
        // nothing.
        if (!this.handshakeDone) {
            this.handshakeDone = true;
            Assert.checkAssertion(!this.stateTracker.hasPendingOp());
            this.engine.closeOutbound();
            // If the tracker is not listening for status, the listener runs at once; otherwise it
            // is installed as the tracker's write handler instead.
            if (!this.stateTracker.statusListening) {
                this.handshakeListener.invoke();
            } else {
                this.stateTracker.installWriteHandler(this.handshakeListener);
            }

        }
    }

    @Override
    protected void onPrepare() {
        this.componentLock.cancel();
    }

    @Override
    protected SessionStateSync delegate() {
        return this.stateTracker;
    }

    private void pushBack(OctoBuffer buf, int excess) {
        // The trailing excess bytes go into appBuffer, where the next read finds them before it
        // unwraps again.
        this.bufferWrite(buf.slice(buf.size() - excess, excess));
        buf.skipFully((long) excess);
    }

    @Override
    public ComponentRoute getOutputStream() {
        return this.socket.getOutputStream();
    }

    @Override
    public ComponentRoute getInputStream() {
        return this.socket.getInputStream();
    }

    @Override
    public boolean isBusy() {
        return this.socket.isBusy();
    }

    @Override
    public boolean writePacket(SyncTSComponent target, OctoBuffer buffer, ResultHandler handler) {
        if (this.isShutdown()) {
            return false;
        } else {
            this.stateTracker.checkNoInterests("moveComponent");
            // Moving to its own component needs no socket handoff, so the handler gets the buffer
            // and this channel straight away.
            if (target == this.component) {
                handler.handle(buffer, this);
                return true;
            } else {
                StreamHandler moveHandler = new StreamHandler(this, handler);
                // The socket is detached as a child before the move. A refused move reattaches it
                // and returns false; an accepted move shuts this channel down with 40036.
                this.removeChild(this.socket);
                if (!this.socket.writePacket(target, buffer, moveHandler)) {
                    this.addChildLater(this.socket);
                    return false;
                } else {
                    this.shutdownWithCode(40036);
                    return true;
                }
            }
        }
    }

    @Override
    public Object handleControl(int action, Object params) {
        return this.socket.handleControl(action, params);
    }

    private void bufferWrite(DataReader data) {
        // When appBuffer is empty, the data is written and updateState lets the tracker see it.
        if (this.appBuffer.isEmpty()) {
            this.appBuffer.write(data);
            this.stateTracker.updateState();
        } else {
            Assert.checkAssertion(this.appBuffer.limit() - this.appBuffer.size() >= data.remaining());
            this.appBuffer.seek(this.appBuffer.checksum() - data.remaining());
        }

    }

    /**
     * These static accessors give other classes in the package access to this channel's private
     * fields and to its shutdown.
     */
    static prirono.syncexec2.ScheduledAction getComponentLock(SslStreamChannel channel) {
        return channel.componentLock;
    }

    static OctoBuffer getAppBuffer(SslStreamChannel channel) {
        return channel.appBuffer;
    }

    static boolean isHandshakeDone(SslStreamChannel channel) {
        return channel.handshakeDone;
    }

    static boolean isInboundDone(SslStreamChannel channel) {
        return channel.inboundDone;
    }

    static void setClosed(SslStreamChannel channel, boolean closed) {
        channel.closed = closed;
    }

    static Callback2 getHandshakeListener(SslStreamChannel channel) {
        return channel.handshakeListener;
    }

    static PacketBase getSocket(SslStreamChannel channel) {
        return channel.socket;
    }

    static boolean closeChannel(SslStreamChannel channel, int status) {
        return channel.shutdownWithCode(status);
    }

    static boolean isClosed(SslStreamChannel channel) {
        return channel.closed;
    }

    SslStreamChannel(NetContext context, PacketBase socket, SslEngineWrapper engine) {
        super(context.component);
        this.socket = socket;
        this.engine = engine;
        this.appBuffer = new OctoBuffer();
        this.addChildLater(socket);
    }

    /**
     * Builds the channel for a moved socket. appBuffer and engine are the same objects as the
     * original's, and the flags, counters and peerName are copied. updateState runs last, so data
     * already in appBuffer is reflected in the new tracker.
     */
    private SslStreamChannel(SslStreamChannel original, PacketBase newSocket) {
        super(newSocket.getComponent());
        this.socket = newSocket;
        this.appBuffer = original.appBuffer;
        this.inboundDone = original.inboundDone;
        this.handshakeDone = original.handshakeDone;
        this.closed = original.closed;
        this.bytesRead = original.bytesRead;
        this.peerName = original.peerName;
        this.engine = original.engine;
        this.addChildLater(newSocket);
        this.stateTracker.updateState();
    }

    /**
     * A package-visible route to the private copy constructor; the third argument is ignored.
     */
    SslStreamChannel(SslStreamChannel original, PacketBase newSocket, SslStreamChannel unused) {
        this(original, newSocket);
    }
}
