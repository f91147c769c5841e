package prirono;

import prirono.util.BufferEmptyException;
import prirono.util.OctoBuffer;

/**
 * One connection of a split socket. Messages on it are ints: a kind, then its fields, a block
 * ending with its length and bytes.
 */
final class SplitPipe implements Stoppable, Callback2
{
    // Kinds: BLOCK id seq length bytes; PING id; ACK id; OPEN generation link; NONCE nonce;
    // JOIN nonce generation (only first, on a further pipe). Id 0 is never acknowledged.
    static final int BLOCK = 1, PING = 2, ACK = 3, OPEN = 4, NONCE = 5, JOIN = 6;

    final SplitSocket splitter;
    final ServerSlot pipeGroup;
    final int generation;
    final PacketBase transport;
    SplitConnectionTask listener;
    /** Time of the last block sent; negative while none was. */
    long sentTime = -1;
    /** Set once the peer ended the connection. */
    boolean finished;
    private boolean closed;
    private final OctoBuffer in;
    private final OctoBuffer out = new OctoBuffer(256);
    private byte[] sending;
    private int sendOffset;

    SplitPipe(SplitSocket splitter, ServerSlot route, int generation, OctoBuffer buf, PacketBase transport)
    {
        this.splitter = splitter;
        this.pipeGroup = route;
        this.generation = generation;
        this.in = buf != null ? buf : new OctoBuffer(256);
        this.transport = transport;
    }

    /** Frames the caller's first data as block 0 of the stream. */
    static void resetBuffer(OctoBuffer buffer)
    {
        int length = buffer.size();
        buffer.pushInt(length);
        buffer.pushInt(0);
        buffer.pushInt(0);
        buffer.pushInt(BLOCK);
    }

    /** Puts the bytes in front of the buffer's data; the array has an even length. */
    static void prepend(OctoBuffer buffer, byte[] bytes)
    {
        for (int i = bytes.length - 2; i >= 0; i -= 2) {
            buffer.pushShort(((bytes[i] & 0xFF) << 8) | (bytes[i + 1] & 0xFF));
        }
    }

    void start()
    {
        transport.installReadHandler(this);
        readMessages();
        flush();
    }

    void writeOpen(int oldGen, int linkIndex)
    {
        out.writeInt(OPEN);
        out.writeInt(oldGen);
        out.writeInt(linkIndex);
        flush();
    }

    void writeNonce(int nonce)
    {
        out.writeInt(NONCE);
        out.writeInt(nonce);
    }

    void sendPing(int id)
    {
        out.writeInt(PING);
        out.writeInt(id);
        flush();
    }

    void sendBlock(int type, int id, byte[] data, int offset, int extra)
    {
        int length = data.length - offset;
        out.writeInt(BLOCK);
        out.writeInt(id);
        out.writeInt(type);
        out.writeInt(length);
        out.writeRange(data, offset, length);
        sentTime = splitter.getComponent().now();
        flush();
    }

    private void flush()
    {
        if (closed) {
            return;
        }
        try {
            while (true) {
                if (sending == null) {
                    if (out.isEmpty()) {
                        return;
                    }
                    sending = out.readBytes(out.size());
                    sendOffset = 0;
                }
                int count = transport.write(sending, sendOffset, sending.length - sendOffset);
                if (count < 0) {
                    shutdown("write failed");
                    return;
                }
                sendOffset += count;
                if (sendOffset < sending.length) {
                    // The rest goes when the connection can take it.
                    transport.installWriteHandler(this);
                    return;
                }
                sending = null;
            }
        } catch (BufferEmptyException e) {
            shutdown("bad send buffer");
        }
    }

    @Override
    public void invoke()
    {
        transport.removeWriteHandler(this);
        flush();
    }

    @Override
    public void stop()
    {
        int count = transport.readUpTo(in, 65536);
        if (count < 0) {
            finished = true;
            readMessages();
            shutdown("closed by peer");
            return;
        }
        readMessages();
        flush();
    }

    /** Handles every whole message read so far; a partial one waits for more bytes. */
    private void readMessages()
    {
        try {
            while (!closed && in.size() >= 8) {
                in.mark();
                try {
                    handle(in.readInt());
                } catch (BufferEmptyException e) {
                    in.resetToMark();
                    return;
                }
            }
        } catch (RuntimeException e) {
            shutdown("bad message: " + e);
        }
    }

    private void handle(int kind) throws BufferEmptyException
    {
        switch (kind) {
        case BLOCK: {
            int id = in.readInt();
            int seq = in.readInt();
            int length = in.readInt();
            byte[] data = in.readBytes(length);
            splitter.onBlock(seq, data);
            if (id != 0) {
                writeAck(id);
            }
            break;
        }
        case PING:
            writeAck(in.readInt());
            break;
        case ACK: {
            Integer id = new Integer(in.readInt());
            PendingBlock block = (PendingBlock) splitter.balancer.ownerMap.get(id);
            if (block != null) {
                block.onValue(id);
            }
            break;
        }
        case OPEN: {
            int gen = in.readInt();
            splitter.balancer.adjustLink(gen, in.readInt());
            break;
        }
        case NONCE:
            splitter.onNonce(in.readInt());
            break;
        default:
            shutdown("unknown message " + kind);
        }
    }

    private void writeAck(int id)
    {
        out.writeInt(ACK);
        out.writeInt(id);
    }

    void shutdown(String reason)
    {
        if (closed) {
            return;
        }
        closed = true;
        Logger.logLevel("Closing " + this + ": " + reason, 15, "split3");
        transport.removeReadHandler(this);
        transport.shutdown();
        if (listener != null) {
            listener.requestStop();
        }
        if (splitter.isServerSide()) {
            // The link may get a new pipe now.
            pipeGroup.active = false;
        }
        splitter.removePipe(this);
    }

    @Override
    public String toString()
    {
        return "pipe " + generation + " of " + pipeGroup.server;
    }
}
