/*
 * Gives an object's size, alone or for a buffer, and writes it into a span.
 */
package prirono;

import prirono.util.ByteSpan;
import prirono.util.ChainedException;
import prirono.util.OctoBuffer;

public interface Measurable {
    int getSize();

    int sizeOf(OctoBuffer buffer);

    int writeTo(ByteSpan span) throws ChainedException;
}
