package prirono;

import prirono.util.ByteSink;
import prirono.util.ByteSpan;
import prirono.util.ByteStream;
import prirono.util.ByteVisitor;
import prirono.util.DataReader;

/**
 * A key fed with bytes: a digest, a signer or verifier, or a decryptor. Its result (digest,
 * signature or secret) goes out to a sink, or is checked against the one an input holds.
 */
public abstract class BlockMessage implements ByteVisitor {

    public int writeByte(final int b) {
        return writeRange(new byte[] { (byte) b }, 0, 1);
    }

    public abstract int writeRange(byte[] b, int off, int len);

    public abstract void reset();

    /** The length of the result in bytes. */
    public abstract int size();

    /** Writes the result to the sink. */
    public abstract void parseBody(ByteSink sink);

    /** Reads a result from the input and tells whether it equals this one's. */
    public abstract boolean isReady(ByteStream input);

    public int writeBytes(final byte[] b) {
        return writeRange(b, 0, b.length);
    }

    @Override
    public int writeTo(final ByteSink sink) {
        parseBody(sink);
        return size();
    }

    public void copyTo(final ByteSink sink) {
        parseBody(sink);
    }

    /** Feeds the readable bytes of data without consuming them. */
    public void write(final DataReader data) {
        final byte[] bytes = data.read(0, data.size());
        writeRange(bytes, 0, bytes.length);
    }

    /** Feeds the message up to its last size() bytes and checks those against the result. */
    public boolean write(final ByteSpan message) {
        final int body = message.length() - size();
        write((DataReader) message.slice(0, body));
        return isReady(message.slice(body, size()));
    }
}
