package prirono.util;

/**
 * Bytes that make up the body of a message.
 */
public interface Content extends ByteSequence {
}
