package prirono.util;

/**
 * A sink for bytes.
 *
 */
public interface ByteSink {

    int write(ByteVisitor b);

    int writeBytes(byte[] b);

    // Returns the number of bytes accepted
    int writeBytes(byte[] b, int off, int len);

    int writeByte(int b);

    int write(byte[] b);

    int write(byte[] b, int off, int len);
}
