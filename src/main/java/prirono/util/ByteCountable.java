package prirono.util;

/**
 * Counts and positions of the readable bytes held in an array.
 */
public interface ByteCountable {

    /** The number of readable bytes. */
    int remaining();

    /** The stream position of the first readable byte. */
    long position();

    /** The array index of the first readable byte. */
    int startOffset();

    /** The array index just after the last readable byte. */
    int endOffset();

    boolean isDrained();
}
