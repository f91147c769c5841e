/*
 * Declares a data reader that can be sliced and written at positions.
 */
package prirono.util;

public interface ByteSpan extends DataReader, RangeMapper {
    ByteSpan slice(int p_start, int p_length);

    void writeAt(long position, int offset, byte[] data);
}
