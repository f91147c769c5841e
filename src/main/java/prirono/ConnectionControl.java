package prirono;

import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * The byte stream under a stream socket: a transport with a packet handler and a connection
 * listener.
 */
public interface ConnectionControl {
    void setHandler(PacketHandler handler);

    void start();

    int writeFrom(OctoBuffer src, int length);

    int write(byte[] data, int offset, int length);

    int readInto(DataReader input, int length);

    boolean isConnected();

    void shutdown();

    boolean isReadable();

    int position();

    boolean isOpen();

    Object getOption(int name, Object value);

    int available();

    void setListener(Connection listener);

    void setLimit(int availableLimit);

    void resetState();

    void setTimeout(long timeout);

    void release();

    void flushBuffer();

    /** The touch slot a send pass re-arms, and when it is due. */
    int getTouchIndex();

    long getTouchTime();
}
