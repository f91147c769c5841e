package prirono.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import prirono.Assert;

/**
 * This class is a wrapper around an InputStream. The difference is that most
 * of the usual InputStream methods assume the underlying stream is "slow", and
 * tend to loop to ensure the wanted data is read. And, most of the read methods
 * in this class reads from a local buffer, and are fast.
 */
public final class BufInputStream extends FilterInputStream {

    /**
     * The buffer holding the data.
     */
    protected byte buf[];

    /**
     * State info. If the lifecycle has been closed.
     */
    protected final AtomicFlag lifecycle;

    /**
     * Number of valid bytes in buf; bytes buf[0..count) hold data read from the underlying stream,
     * and count never exceeds buf.length.
     */
    protected int count;

    /**
     * The current position in the buffer. This is the index of the next
     * character to be read from the buf array, or -1 when the end of the
     * stream has been reached.
     * <p>
     * Otherwise this value is in the range <code>0</code> through <code>count</code>.
     * If it is less than <code>count</code> then buf[pos] is the next byte to
     * be supplied as input; if it is equal to <code>count</code> then the next
     * <code>read</code> or <code>skip</code> operation will require more
     * bytes to be read from the contained input stream.
     *
     * @see prirono.util.BufInputStream#buf
     */
    protected int pos = 0;

    /**
     * Indicates the state of the mark.
     */
    protected boolean marked = false;

    /**
     * Creates a <code>prirono.util.BufInputStream</code> with a wanted
     * (fixed) buffer size, as indicated by <code>size</code>.
     *
     * @param in the base input stream.
     * @param size the buffer size in bytes.
     */
    public BufInputStream(InputStream in, int size) {
        super(in);

        // Starts open; isClosed() is its negation, and close() clears it once.
        this.lifecycle = new AtomicFlag(true);

        // Checks come after super(in) because the superclass constructor call must be the first
        // statement.
        if (in == null) {
            Assert.checkAssertion(false, "InputStream argument is null");
        }
        if (size <= 0) {
            Assert.checkAssertion(false, "Size must be larger than 0");
        }
        // The buffer size is fixed here and never grows, so it also bounds how far a mark can
        // reach.
        this.buf = new byte[size];
        this.count = 0;
    }

    /**
     * See the general contract of the <code>read</code> method of
     * <code>java.io.InputStream</code>. <p> Note: Even if the requested number
     * of bytes isn't available in the buffer it may still be "behind the
     * scene", and it may be retrieved with multiple transfers. If you know
     * this isn't the case (e.g. the next call to read will block), you should
     * instead see if we can read the requested number of bytes, and if that
     * fails you can read the bytes you know is there, yourself.
     *
     * @see java.io.InputStream#read(byte[], int, int)
     */
    @Override
    public int read(byte b[], int off, int len) throws IOException {
        int ret = -1;
        if (isClosed()) {
            throw new IOException("BufInputRead is closed");
        }
        // A pos of -1 marks end of stream; every later read returns -1 without touching the
        // underlying stream.
        if (pos != -1) {
            // The whole request is already buffered, so the underlying stream is not touched.
            if (pos + len <= count) {
                System.arraycopy(buf, pos, b, off, len);
                pos += len;
                ret = len;
            } else {
                // Drain what is buffered, then empty the buffer; the mark is dropped because its
                // bytes are discarded.
                int copied = count - pos;
                System.arraycopy(buf, pos, b, off, copied);
                marked = false;
                pos = 0;
                count = 0;
                // If the remainder is at least a full buffer, read straight into the caller's
                // array. Example: a 8192-byte buffer, len 10000 and 100 bytes copied leave 9900,
                // which is read directly.
                if ((len - copied) >= buf.length) {// wanted size too large to cache
                    int rest = in.read(b, off + copied, len - copied);
                    // At end of stream, return the bytes already copied, or -1 if there were none.
                    if (rest < 0) {
                        pos = -1;
                        if (copied != 0) {
                            ret = copied;
                        }
                    } else {
                        ret = copied + rest;
                    }
                } else {
                    // One refill from index 0, so fewer than len bytes may be returned.
                    if (fill(0) < 0) {
                        pos = -1;
                        if (copied != 0) {
                            ret = copied;
                        }
                    } else {
                        int numCopy = Math.min(count - pos, len - copied);
                        System.arraycopy(buf, pos, b, off + copied, numCopy);
                        pos = pos + numCopy;
                        ret = copied + numCopy;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * See the general contract of the <code>read</code> method of
     * <code>java.io.InputStream</code>.
     *
     * @see java.io.InputStream#read()
     */
    @Override
    public int read() throws IOException {
        int ret = -1;
        if (isClosed()) {
            throw new IOException("BufInputRead is closed");
        }
        if (pos != -1) {
            // Loops because a refill may deliver zero bytes.
            while (pos >= count) {
                // While marked and room remains, append after the existing data so the marked
                // bytes at index 0 survive for reset().
                if (marked && (count < buf.length)) {
                    if (fill(count) == -1) {
                        pos = -1;
                        return ret;
                    }
                } else {
                    if (fill(0) == -1) {
                        pos = -1;
                        return ret;
                    }
                    // The refill overwrote index 0, so a mark can no longer be honoured.
                    marked = false;
                    pos = 0;
                }
            }
            // Masking maps the signed byte to 0..255, keeping -1 free to mean end of stream.
            ret = buf[pos++] & 0xff;
        }
        return ret;
    }

    /**
     * The marksupported value is always true.
     *
     * @see java.io.InputStream#markSupported()
     */
    @Override
    public boolean markSupported() {
        return true;
    }

    /**
     * See the general contract of the <code>skip</code> method of
     * <code>java.io.InputStream</code>.
     *
     * @see java.io.InputStream#skip(long)
     */
    @Override
    public long skip(long n) throws IOException {
        if (isClosed()) {
            throw new IOException("BufInputRead is closed");
        }
        if (pos == -1) {
            return 0;
        }
        // Fits in the buffer, so the int cast cannot exceed count.
        if (pos + n <= count) {
            pos = (int) (pos + n);
        } else {
            // Drop the buffered bytes and the mark, then skip the rest in the underlying stream.
            long copied = count - pos;
            marked = false;
            pos = 0;
            count = 0;
            long rest;
            // A negative skip result is treated as end of stream.
            if ((rest = in.skip(n - copied)) < 0) {
                pos = -1;
                n = copied;
            } else {
                n = copied + rest;
            }
        }
        return n;
    }

    /**
     * See the general contract of the <code>mark</code> method of
     * <code>java.io.InputStream</code>. The readlimit argument is ignored.
     *
     * @see java.io.InputStream#mark(int)
     */
    @Override
    public void mark(int readlimit) {
        if (pos != -1) {
            // Moves the unread bytes to index 0 so reset() can return there; readlimit is ignored,
            // and the mark lasts only while the data fits in buf.
            System.arraycopy(buf, pos, buf, 0, count - pos);
            count = count - pos;
            pos = 0;
            marked = true;
        }
    }

    /**
     * @return true if the stream is closed.
     */
    public boolean isClosed() {
        return !lifecycle.get();
    }

    /**
     * Reads data into a ByteArrayBuffer from this stream until byte
     * <code>c</code> is encountered. Subsequent invocations start from the
     * byte after the one previously returned.
     *
     * @param arb - ByteArrayBuffer where the data must be entered
     * @param c - indicates that the method must read until byte <code>c</code> is encountered
     * @throws IOException if the stream could not be read correctly
     * @see prirono.util.ByteArrayBuffer
     */
    public void readUntil(ByteArrayBuffer arb, char c) throws IOException {
        if (isClosed()) {
            throw new IOException("BufInputRead is closed");
        }
        // Repeats across refills; the delimiter is included in arb. If the stream ends first, arb
        // gets every remaining byte and pos becomes -1.
        while (pos != -1) {
            int i = pos;
            while (i < count) {
                // The signed byte is compared with c, so only values of c in 0..127 can match.
                if (buf[i] == c) {
                    int ret = i - pos + 1;
                    arb.writeBytes(buf, pos, ret);
                    // pos moves just past the delimiter.
                    pos = ret + pos;
                    return;
                }
                i++;
            }
            if (i != pos) {
                arb.writeBytes(buf, pos, i - pos);
            }
            if (fill(0) < 0) {
                pos = -1;
                return;
            }
            pos = 0;
            // The refill overwrote the marked data.
            marked = false;
        }
    }

    /**
     * <code>fill()</code> reads data from the InputStream into the buffer,
     * starting from <code>offset</code> in the buffer. After the read, it
     * sets the buffer counter (<code>count</code>) to the buffer-postion for
     * the next byte to be read from the inputstream.
     *
     * @param offset The place to start filling in data in the buffer.
     * @return number of filled in data, or -1 of the end of the stream.
     */
    private int fill(int offset) throws IOException {
        int ret = -1;
        // A single read that may return fewer bytes than there is room for; at end of stream count
        // is left unchanged.
        int numRead = in.read(buf, offset, buf.length - offset);
        if (numRead == -1) {
            return ret;
        }
        count = offset + numRead;
        ret = numRead;
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() throws IOException {
        if (isClosed()) {
            throw new IOException("BufInputRead is closed");
        }
        if (!marked) {
            throw new IOException("Mark position invalid");
        }
        // mark() moved the marked byte to index 0.
        pos = 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int available() throws IOException {
        // Buffered bytes plus what the underlying stream reports.
        return (pos == -1) ? 0 : count - pos + in.available();
    }

    /**
     * @return true if the end of the stream is reached
     */
    public boolean isEof() {
        return pos == -1;
    }

    /**
     * Close the source stream.
     */
    @Override
    public void close() {
        // getAndSet ensures the underlying stream is closed only once, even when close() is called
        // repeatedly; an IOException from it is swallowed.
        if (lifecycle.getAndSet(false)) {
            try {
                super.close();
            } catch (IOException ignored) {
            }
        }
    }
}
