package prirono.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Default abstract implementation of an Input.
 */
public abstract class AbstractByteInput extends InputStream {

    @Override
    public abstract int read(byte[] arg0, int arg1, int arg2) throws IOException;

    /**
     * Reads a number of bytes from this source into the byte array
     * <code>arg0</code>. For details on what this method does see the
     * JavaDoc for <code>InputStream.read()</code>.
     *
     * @param arg0 is the array to return the read bytes in.
     * @return the number of bytes read or -1 if no bytes were read.
     */
    @Override
    public final int read(byte[] arg0) throws IOException {
        // Always reads from offset 0 over the whole array.
        return read(arg0, 0, arg0.length);
    }

    /**
     * This method reads a byte from this source. For more information see the
     * JavDoc for <code>InputStream.read()</code>.
     *
     * @return the byte read or -1 if no bytes were read.
     */
    @Override
    public int read() throws IOException {
        // Allocates a one-byte array on every call.
        byte[] b = new byte[1];
        int i = read(b, 0, 1);
        // Masking keeps byte values in 0..255, apart from the -1 that marks end of stream.
        return (i < 0) ? -1 : (b[0] & 0xff);
    }

    /**
     * For more information see the JavDoc for <code>InputStream.skip()</code>.
     */
    @Override
    public long skip(long n) throws IOException {
        if (n > 0) {
            // Uses one read into a scratch buffer of at most 32000 bytes, so fewer than n bytes
            // may be skipped; at end of stream read's -1 is returned as is.
            int max = 32000;
            byte[] dummy = new byte[(n < max) ? (int) n : max];
            return read(dummy, 0, dummy.length);
        }
        // Zero or negative n skips nothing.
        return 0;
    }
}
