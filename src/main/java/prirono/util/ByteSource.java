package prirono.util;

/**
 * A source of bytes, read one at a time through readChar or handed in bulk to a buffer.
 */
public interface ByteSource extends CharSource2 {

    /**
     * Writes the bytes this source has ready into the target and returns how many were written.
     */
    int fill(OctoBuffer target);
}
