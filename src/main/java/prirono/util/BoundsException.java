package prirono.util;

/**
 * Thrown when a range of stream positions does not lie within the bytes a buffer holds.
 */
public final class BoundsException extends IndexOutOfBoundsException {

    public BoundsException(final long position, final int length, final long start, final long end) {
        super("Range " + position + "+" + length + " is outside " + start + ".." + end);
    }
}
