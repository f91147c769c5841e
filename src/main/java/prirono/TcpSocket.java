package prirono;

import java.io.IOException;

import prirono.syncexec2.Status;
import prirono.syncexec2.StatusCodes;
import prirono.syncexec2.StatusFactory;
import prirono.syncexec2.SyncStatus;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * A TCP socket registered with a TcpSelector. Reads and writes go straight to its channel; the
 * selector runs the handlers of SelectableSocket when the channel is ready.
 */
public final class TcpSocket extends PendingOperation implements PacketBase {
    private final TcpConnection channel;
    private boolean connected;

    TcpSocket(TcpSelector selector, TcpConnection channel, boolean connected) throws IOException {
        super(selector, channel);
        this.channel = channel;
        this.connected = connected;
    }

    static TcpSelector getOwner(TcpSocket socket) {
        return socket.selector;
    }

    static TcpConnection getChannel(TcpSocket socket) {
        return socket.channel;
    }

    /**
     * Connects to remote and hands this socket to future once connected; a failure fails future.
     */
    void connect(EndPoint remote, Connection2 future) {
        try {
            if (channel.connect2(remote)) {
                connected = true;
                future.handleResult(this);
            } else {
                setConnectHandler(new TcpConnectHandler(this, future));
            }
        } catch (IOException e) {
            failConnect(future, e);
        }
    }

    /**
     * Runs when the selector reports the pending connect ready.
     */
    void finishConnect(Runnable handler, Connection2 future) {
        try {
            if (channel.ready()) {
                clearConnectHandler(handler);
                connected = true;
                future.handleResult(this);
            }
        } catch (IOException e) {
            clearConnectHandler(handler);
            failConnect(future, e);
        }
    }

    private void failConnect(Connection2 future, IOException e) {
        Status status = StatusFactory.createStatus(40100, "connect: " + e.getMessage());
        complete(status);
        future.fail(status);
    }

    private void fail(IOException e) {
        complete(StatusFactory.createStatus(40102, e.getMessage()));
    }

    @Override
    public void onInit() {
        // Registered with the selector by the constructor; nothing is left to start.
    }

    @Override
    public ComponentRoute getInputStream() {
        EndPoint remote = channel.remoteAddress();
        return remote == null ? NullStream.NULL_STREAM : new TcpEndpoint(remote);
    }

    @Override
    public ComponentRoute getOutputStream() {
        EndPoint local = channel.getEndpoint();
        return local == null ? NullStream.NULL_STREAM : new TcpEndpoint(local);
    }

    @Override
    public int readBytes(OctoBuffer dst) {
        return readUpTo(dst, 100000);
    }

    /**
     * Reads up to size bytes from the channel into dst; -1 at end of stream or after a failure.
     */
    @Override
    public int readUpTo(OctoBuffer dst, int size) {
        if (!connected || isDone()) return -1;
        addReadyFlags(4);
        try {
            return channel.write(dst, size);
        } catch (IOException e) {
            fail(e);
            return -1;
        }
    }

    @Override
    public int writeFrom(DataReader reader) {
        return writeFromLimit(reader, Integer.MAX_VALUE);
    }

    /**
     * Writes at most max bytes of reader to the channel and consumes what was written.
     */
    @Override
    public int writeFromLimit(DataReader reader, int max) {
        if (!connected || isDone()) return -1;
        addReadyFlags(8);
        try {
            if (reader.size() <= max) return channel.readInto(reader);
            int n = channel.readInto(new OctoBuffer(reader.read(0, max), 0, max));
            if (n > 0) reader.skipBytes(n);
            return n;
        } catch (IOException e) {
            fail(e);
            return -1;
        }
    }

    @Override
    public int write(byte[] b, int off, int len) {
        return writeFromLimit(new OctoBuffer(b, off, len), len);
    }

    /**
     * The most a single read takes from the channel: one buffer of the shared pool.
     */
    @Override
    public int available() {
        return 65536;
    }

    /** True while the socket is open, so a keep-alive user may reuse it. */
    @Override
    public boolean isBusy() {
        return isRunning();
    }

    /**
     * Moves the channel to the selector of target; handler gets the new socket with data.
     */
    @Override
    public boolean writePacket(SyncTSComponent target, OctoBuffer data, ResultHandler handler) {
        if (checkNoInterests("move")) return false;
        getComponent().scheduleMT(new SocketMoveTask2(this, target, handler, data));
        return true;
    }

    /** Socket options go to the channel (1 keep-alive, 2 no-delay, 6 linger). */
    @Override
    public Object handleControl(int code, Object argument) {
        return channel.setOption(code, argument);
    }

    @Override
    public boolean isActive() {
        return isRunning();
    }

    @Override
    public boolean isFinished() {
        return isDone();
    }

    /** Shuts down the sending direction, then closes the socket. */
    @Override
    public void close() {
        if (isDone()) return;
        try {
            if (connected) channel.close();
        } catch (IOException e) {
            Logger.logFull(e, "When closing " + this, 138, "TcpSel");
        }
        shutdown();
        complete(StatusCodes.NO_ERROR);
    }

    @Override
    public void onClosed() {
        close();
    }

    @Override
    public void register(SyncStatus status) {
        shutdown();
        complete(status);
    }

    @Override
    public boolean isIdle() {
        return isDone();
    }

    @Override
    public String toString() {
        return "TCP " + channel.getEndpoint() + " -> " + channel.remoteAddress();
    }
}
