package prirono.util;

/**
 * ByteStream is an interface to a stream.
 */
public interface ByteStream extends CharSource2 {

    int read5(final byte[] bytes);

    int read4(final byte[] bytes, final int off, final int len);

    long skipBytes(final long len);

    /**
     * Read the data in the stream.
     *
     * @return data that has been read.
     * @throws BufferEmptyException if no data available
     */
    @Override
    int readChar() throws BufferEmptyException;

    /**
     * Available returns the number of items available from the stream.
     *
     * @return the number of bytes.
     */
    int available();

    /**
     * Check stream.
     *
     * @return true iff stream is read-only.
     */
    boolean isReadOnly();

    /**
     * Remember the current point in the input.
     */
    void mark();

    boolean markSupported();

    /**
     * Rewind to mark.
     */
    void resetToMark();
}
