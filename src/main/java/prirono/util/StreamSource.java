package prirono.util;

/**
 * A byte source that can be peeked into and copied out of in bulk.
 */
public interface StreamSource extends ByteSource {

    int available();

    /**
     * Copies the available bytes into dest from offset on and returns their number.
     */
    int readInto(byte[] dest, int offset);

    int fillFrom(ByteSource source);

    int peekInt(int offset);

    int peekUnsignedShort(int offset);

    int peekMedium(int offset);

    int byteAtUnsigned(int offset);
}
