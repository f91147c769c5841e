/*
 * Declares a readable byte sequence that also acts as a stream source, visitor and counter, with
 * operations to copy, search, view, slice, hash and describe its bytes.
 */
package prirono.util;

public interface ByteSequence extends StreamSource, ByteVisitor, ByteCountable {

    /**
     * A shared instance of zero length, backed by a one-byte array.
     */
    public static final ByteSpan EMPTY = new OctoBuffer(new byte[1], 0, 0);

    int copyTo(int offset, byte[] destination, int destOffset, int count);

    int absorb(ByteReader r);

    int findBytes(byte[] needle, int startIdx);

    DataReader view();

    DataReader viewAt(int position);

    byte byteAt(int positon);

    @Override
    int remaining();

    @Override
    int readInto(byte[] dest, int n);

    byte[] bytesRange(int offset, int count);

    int hashFrom(int seed);

    boolean isEmpty();

    int offsetOf(int indexOfTarget);

    byte[] toArray();

    int length();

    int lengthFrom(int base);

    int capacity();

    int limitTo(int base);

    OctoBuffer sliceFrom(int base);

    boolean hasRemaining();

    long checksum();

    byte[] copy();

    String describe();

    String toText();
}
