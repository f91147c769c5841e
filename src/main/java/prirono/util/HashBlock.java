package prirono.util;

/**
 * A digest over the bytes written to it.
 */
public interface HashBlock {

    /** Writes the digest into buffer at offset and returns its length. */
    int fillBuffer(byte[] buffer, int offset);

    /** Reads a digest from the input and tells whether it equals the computed one. */
    boolean parseBody(ByteStream input);

    /** The digest length in bytes. */
    int size();

    void copyTo(ByteSink sink);

    int transferTo(ByteSink sink);
}
