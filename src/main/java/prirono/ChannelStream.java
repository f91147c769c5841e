package prirono;

import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * Byte stream on top of a packet transport
 */
public final class ChannelStream implements ConnectionControl {
    /** the underlying transport */
    private Transport transport;

    /** The current block size */
    private int blockSize = -1;

    /**
     * The buffer of the received data
     */
    private OctoBuffer currentBuffer = new OctoBuffer();

    /** True when the last packet has been received */
    private boolean endReached = false;

    /** indicate that the stream have been closed */
    private boolean closed = false;

    /** Sets the packet handler */
    @Override
    public void setHandler(final PacketHandler handler) {
        transport.setHandler(handler);
    }

    /** Marks the stream as open and starts the transport */
    @Override
    public void start() {
        closed = false;
        transport.reconnect();
    }

    /** Copies up to numBytesToCopy received bytes into dst; returns -1 at the end of the stream */
    @Override
    public int writeFrom(final OctoBuffer dst, int numBytesToCopy) {
        // Copies until numBytesToCopy bytes are copied, the end packet is seen, or the transport
        // has no packet ready.
        int totalCopied = 0;

        while (true) {
            /** Copies from the current buffer */
            if (!currentBuffer.isEmpty() && totalCopied < numBytesToCopy)
                totalCopied += dst.copyFrom(currentBuffer, numBytesToCopy - totalCopied);

            if (totalCopied == numBytesToCopy || endReached)
                break;

            final DataPacket2 nextPacket = transport.read();

            /** If we have failed to read break from the loop */
            if (nextPacket == null)
                break;

            // Each polled packet replaces the buffer. Its urgent flag marks the last packet of the
            // stream.
            nextPacket.checkValid();

            /* set the current to the current buffer */
            currentBuffer = new OctoBuffer(nextPacket.data);
            /* mark if we are at the end */
            endReached = nextPacket.urgent;
        }
        // Returns the count copied, 0 when nothing was ready, and -1 only when the end was reached
        // and nothing was copied in this call.
        final int result = totalCopied <= 0 ? (endReached ? -1 : 0) : totalCopied;
        return result;
    }

    @Override
    public int write(final byte[] data, int offset, int len) {
        int totalWritten = 0;

        // The block size is fetched from the transport on first use and then kept.
        if (blockSize == -1)
            blockSize = transport.getWindow();

        while (len > 0) {
            // Data goes out in packets of at most blockSize bytes: 2500 bytes with a block size of
            // 1000 gives 1000, 1000 and 500. A refused offer stops the loop, so the result can be
            // less than len.
            final int sizeWrite = Math.min(len, blockSize);

            /** the packet */
            if (!transport.write(new DataPacket2(false, data, offset, sizeWrite, false)))
                break;

            /* update the counting variables */
            len -= sizeWrite;
            offset += sizeWrite;
            totalWritten += sizeWrite;
        }

        final int result = totalWritten;
        return result;
    }

    /** Create a stream over a transport */
    private ChannelStream(Transport protocol) {
        this.transport = protocol;
    }

    /** Writes up to length bytes from the input */
    @Override
    public int readInto(final DataReader input, int length) {
        /* Load the block size if not initialized */
        if (blockSize == -1)
            blockSize = transport.getWindow();
        // A block size of zero would make the loop below read nothing and never finish.
        Assert.checkAssertion(blockSize > 0);

        /* if the length is bigger than the remaining to read crop it */
        if (length > input.size()) {
            length = input.size();
        }

        int totalWritten = 0;

        while (length > 0) {
            final byte[] data = input.read(0, Math.min(length, blockSize));

            // The input is advanced only after the transport accepts the packet, so refused bytes
            // stay readable.
            if (!transport.write(new DataPacket2(false, data, 0, data.length, false)))
                break;
            /** Used for updating the position of the input */
            input.skip((long) data.length);

            /* update the counting variables */
            length -= data.length;
            totalWritten += data.length;
        }

        final int result = totalWritten;
        return result;
    }

    /** Check if the stream is currently connected */
    @Override
    public boolean isConnected() {
        return transport.isReady();
    }

    /** Shuts the transport down */
    @Override
    public void shutdown() {
        transport.shutdown();
    }

    /** Tests if the transport is closed or data or the end is pending */
    @Override
    public boolean isReadable() {
        return transport.isClosed() || !currentBuffer.isEmpty() || endReached;
    }

    /** Returns the block size */
    @Override
    public int position() {
        return blockSize;
    }

    /** Tests if the transport is open */
    @Override
    public boolean isOpen() {
        return transport.isOpen();
    }

    /** Reads an option; the buffered bytes are added to the available count */
    @Override
    public Object getOption(int name, Object value) {
        switch (name) {
            // Option 16 adds the bytes still buffered here to the transport's count. Its value
            // must be an int array.
            case 16:
                if (currentBuffer != null)
                    ((int[]) value)[0] += currentBuffer.remaining();
                break;
        }
        return transport.setOption(name, value);
    }

    /** Returns the available */
    @Override
    public int available() {
        return transport.getCount();
    }

    /** Sets the connection listener */
    @Override
    public void setListener(final Connection listener) {
        transport.setListener(listener);
    }

    /** Sets the limit of the transport */
    @Override
    public void setLimit(int availableLimit) {
        transport.setWindow(availableLimit);
    }

    @Override
    public void resetState() {
        transport.reset();
    }

    @Override
    public void setTimeout(long timeout) {
        transport.setTimeout(timeout);
    }

    @Override
    public void release() {
        transport.flush();
    }

    /** Sends the end packet once */
    @Override
    public void flushBuffer() {
        // An empty packet with the urgent flag is what writeFrom treats as the end of stream. The
        // flag ensures it is sent at most once.
        if (!closed) {
            closed = true;

            /** Send the last packet to mark that we have finished */
            transport.write(new DataPacket2(false, new byte[0], 0, 0, true));
        }
    }

    public static PacketDescriptor wrap(final ChannelFactory2 key) {
        return new DelegatingProtocol(key);
    }

    ChannelStream(Transport protocol, ChannelStream unused) {
        this(protocol);
    }

    // A byte stream uses one touch slot, due at once: the send pass flushes right away.
    @Override
    public int getTouchIndex() {
        return 0;
    }

    @Override
    public long getTouchTime() {
        return SystemClock4.currentMillis();
    }
}
