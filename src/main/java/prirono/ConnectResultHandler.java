package prirono;

import prirono.util.OctoBuffer;

/**
 * Wraps a moved socket in a new WriteBufferedSocket that takes over the buffered bytes of the old
 * one, and hands that on.
 */
public final class ConnectResultHandler implements ResultHandler {
    private final WriteBufferedSocket owner;
    private final ResultHandler target;

    ConnectResultHandler(WriteBufferedSocket owner, ResultHandler target) {
        this.owner = owner;
        this.target = target;
    }

    @Override
    public void handle(OctoBuffer buffer, PacketBase connection) {
        final WriteBufferedSocket moved = new WriteBufferedSocket(connection, WriteBufferedSocket.getBufferSize(owner));
        WriteBufferedSocket.setBuffer(moved, WriteBufferedSocket.getBuffer(owner));
        WriteBufferedSocket.setBufferedLength(moved, WriteBufferedSocket.getBufferedLength(owner));
        WriteBufferedSocket.setFinRequested(moved, WriteBufferedSocket.isFinRequested(owner));
        // The old socket set writeOffset to 0 before the move; the new one starts with nothing in flight.
        WriteBufferedSocket.runFlush(moved);
        target.handle(buffer, moved);
    }
}
