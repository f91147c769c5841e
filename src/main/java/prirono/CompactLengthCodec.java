/*
 * Frames packets with a length prefix of 1, 2 or 4 bytes, where the top bits of the first byte
 * select the width, and decodes such frames. transform takes one complete frame per call and
 * returns null while more input is needed. canWrap writes the prefix before the payload is
 * appended, while wrap pushes it in front of a payload already built. A two-byte prefix of zero
 * never occurs for real payloads, since short lengths use one byte, so it carries out-of-band text
 * instead.
 */
package prirono;

import prirono.util.ByteSequence;
import prirono.util.ByteSpan;
import prirono.util.ChainedException;
import prirono.util.OctoBuffer;

public final class CompactLengthCodec extends WriteQueue
{
    @Override
    public ByteSpan transform(final ByteSpan input) throws ChainedException {
        int headerLength = 1;
        // Cleared first so every early null return reports zero. Once the header is read it holds
        // header plus payload size, even when the payload is still incomplete.
        this.outBytes = 0;
        final int available = input.length();
        if (available == 0) {
            return null;
        }
        final int first = input.byteAt(0);
        int length;
        // A first byte of 0x00-0x7F is the whole length.
        if (first >= 0) {
            length = first;
        }
        else if (first < -64) {
            if (available < 2) {
                return null;
            }
            final int low = input.byteAtUnsigned(1);
            length = (((first << 8) & 0x3FFF) | low);
            if (length == 0) {
                // a zero two-byte length marks an out-of-band text message
                if (available < 6) {
                    return null;
                }
                final int textLength = input.peekUnsignedShort(4);
                if (available >= 6 + textLength) {
                    input.skipBytes(6L);
                    throw new ContextException(this, input.readString(textLength));
                }
                return null;
            }
            headerLength = 2;
        }
        else {
            if (available < 4) {
                return null;
            }
            final int low = input.peekMedium(1);
            // A first byte of 0xC0-0xFF selects four bytes. For 0xC0 the masked shift leaves 0, so
            // the length is just the value read at offset 1.
            length = (((first << 24) & 0x3FFFFFFF) | low);
            headerLength = 4;
        }
        if (available < (this.outBytes = headerLength + length)) {
            return null;
        }
        // The slice is taken before skipping, so it covers the payload right after the header.
        final ByteSpan payload = input.slice(headerLength, length);
        input.skipBytes((long)(headerLength + length));
        return payload;
    }
    
    @Override
    public boolean canTakeOob(final ByteSequence sequence) {
        // Recognises the out-of-band marker: a two-byte prefix of zero (0x8000) with at least six
        // bytes present.
        return sequence.length() >= 6 && sequence.peekUnsignedShort(0) == 32768;
    }
    
    @Override
    public boolean processText(final OctoBuffer cursor, final String text) {
        cursor.writeShort(32768);
        cursor.writeString(text);
        return true;
    }
    
    @Override
    public boolean canWrap(final OctoBuffer cursor, final int length) throws OverlongPacketException {
        // The ranges match the decoder: up to 127 in one byte, up to 16383 with 0x8000 set, and up
        // to 2^30-1 with 0xC0000000 set. Anything longer cannot be expressed.
        if (length <= 127) {
            cursor.reserve(length + 1);
            cursor.writeByte(length);
        }
        else if (length <= 16383) {
            cursor.reserve(length + 2);
            cursor.writeShort(length | 0x8000);
        }
        else {
            if (length > 1073741823) {
                throw new OverlongPacketException(this, "Compact length fields ", length);
            }
            cursor.reserve(length + 4);
            cursor.writeInt(length | 0xC0000000);
        }
        return true;
    }
    
    @Override
    public OctoBuffer wrap(final OctoBuffer cursor) throws OverlongPacketException {
        final int length = cursor.length();
        if (length <= 127) {
            cursor.writeByteBack(length);
        }
        else if (length <= 16383) {
            cursor.pushShort(length | 0x8000);
        }
        else {
            if (length > 1073741823) {
                throw new OverlongPacketException(this, "Compact length fields ", length);
            }
            cursor.pushInt(length | 0xC0000000);
        }
        return cursor;
    }
    
    public CompactLengthCodec() {
        // The limits passed match the largest encodable length and the largest header size.
        super(1073741823, 4);
    }
}
