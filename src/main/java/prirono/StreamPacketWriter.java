package prirono;

import prirono.util.ChainedException;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * Packets over a byte stream: each packet sent is framed by the codec and written to the stream,
 * and the bytes read from the stream are cut back into packets by the codec.
 */
public final class StreamPacketWriter extends BufferedPacketSocket
    implements ConnectionHandler, HasSource, Stoppable, Callback2
{
    private final WriteQueue codec;
    private final PacketBase stream;
    /** Receives the packets read from the stream; null until one is added. */
    private ConnectionCallback receiver;
    /** The framed packet the stream has not taken yet; null when all is written. */
    private OctoBuffer unsent;

    StreamPacketWriter(WriteQueue codec, PacketBase stream, TransportFactory local, TransportFactory remote) {
        super(stream.getComponent(), local, remote);
        this.codec = codec;
        this.stream = stream;
        // The stream stops with this socket, and this socket ends with the stream.
        attachWatcher(stream);
        attachTask(stream);
        stream.installReadHandler(this);
    }

    public void onAdd(ConnectionCallback callback) {
        receiver = callback;
        deliver();
    }

    public void onRemove(ConnectionCallback callback) {
        if (receiver == callback)
            receiver = null;
    }

    @Override
    public ConnectionCallback getSource() {
        return receiver;
    }

    /** The stream is readable: the whole packets read go to the receiver. */
    @Override
    public void stop() {
        if (stream.readBytes(codec.getWriteBuffer()) < 0) {
            // The end of the stream reaches the receiver as an empty packet; nothing more is read.
            stream.removeReadHandler(this);
            try {
                if (receiver != null)
                    receiver.onConnect(new OctoBuffer(), true, null);
            } catch (ChainedException e) {
                onMessage(e.getMessage());
            }
            return;
        }
        deliver();
        // Unset and set again, so the stream keeps this reader for the next bytes.
        stream.removeReadHandler(this);
        stream.installReadHandler(this);
    }

    private void deliver() {
        try {
            codec.pump(this);
        } catch (ChainedException e) {
            onMessage(e.getMessage());
        }
    }

    /** An empty packet ends the stream's output; any other is framed and written. */
    @Override
    public boolean send(DataReader data, boolean flush, OctoBuffer buffer) {
        if (isShutdown() || unsent != null)
            return false;
        if (data.isEmpty()) {
            stream.shutdown();
            return true;
        }
        try {
            unsent = codec.wrap(buffer != null ? buffer : data.readSlice(0));
        } catch (OverlongPacketException e) {
            onMessage(e.getMessage());
            return false;
        }
        invoke();
        return true;
    }

    /** The stream is writable again: the rest of the packet goes out, then the queue. */
    @Override
    public void invoke() {
        stream.writeFrom(unsent);
        // Unset first, so a handler set again below stays after this call.
        stream.removeWriteHandler(this);
        if (!unsent.isEmpty()) {
            stream.installWriteHandler(this);
            return;
        }
        unsent = null;
        drainQueue();
    }

    @Override
    public boolean isWritable() {
        return unsent == null && stream.isActive();
    }

    /** Control requests are the stream's. */
    @Override
    public Object get(int what, Object param) {
        return stream.handleControl(what, param);
    }

    /** Packets are kept to the size the in-process PacketPipe uses. */
    @Override
    public int getMaxCount() {
        return 10000;
    }

    /** The codec's length header: at most 4 bytes, CompactLengthCodec's longest form. */
    @Override
    public int getMinSize() {
        return 4;
    }

    /** At most the one packet the stream has not taken. */
    @Override
    public int getPendingCount() {
        return unsent == null ? 0 : 1;
    }

    @Override
    public void onMessage(String reason) {
        Logger.logLevel((Object) (this + " shuts down with an error: " + reason), 15, "socksys");
        closeWithReason(40104, reason);
    }

    @Override
    public void reject(String reason) {
        onMessage(reason);
    }

    @Override
    public String toString() {
        return "streampacket " + localEnd + " <-> " + remoteEnd;
    }
}
