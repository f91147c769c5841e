package prirono.util;

/**
 * Something that writes its bytes into a sink; see {@link ByteSink#write(ByteVisitor)}.
 */
public interface ByteVisitor {

    /** Writes the bytes into the sink and returns how many were written. */
    int writeTo(ByteSink sink);
}
