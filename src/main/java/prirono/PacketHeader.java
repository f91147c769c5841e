/*
 * Holds a packet header whose version is fixed at 13 and writes its fields, in order, into a
 * ByteArrayBuffer. writeHeader first takes a checksum of the packet body after the first 14 bytes.
 * It then writes a header carrying that hash at the packet start.
 */
package prirono;

import prirono.util.ByteArrayBuffer;

public
final class PacketHeader {

    public final int    version;
    public final int    size;
    public final byte   encoding;
    public final byte   packing;
    public final int    hash;

    public
    PacketHeader (
            final int    size,
            final byte   encoding,
            final byte   packing,
            final int    hash) {
        this.version  = 13;
        this.size     = size;
        this.encoding = encoding;
        this.packing  = packing;
        this.hash     = hash;
    }

    /** Write the header at off and return the number of bytes written. */
    public int
    parse (final ByteArrayBuffer buf, int off) {

        int off2 = 0;

        // Each write returns its byte count, so off2 accumulates the header length and each field
        // lands right after the previous one.
        off2 += buf.writeIntAt(off + 0, version);
        off2 += buf.writeIntAt(off + off2, this.size);
        off2 += buf.setByte(off + off2, this.encoding);
        off2 += buf.setByte(off + off2, this.packing);

        // With version fixed at 13 this test holds, so the hash is written after the packing byte.
        if (version >= 0xb) {
            off2 += buf.writeIntAt(off + off2, this.hash);
        }

        return off2;
    }

    public String
    toString () {

        return "Header:" + "ver=" + version +
               ",size=" + this.size +
               ",enc=" + (int) this.encoding +
               ",pack=" + (int) this.packing +
               ",hash=" + this.hash;
    }

    public static
    void
    writeHeader (
            final
            ByteArrayBuffer buf,
            final int off,
            final int totalSize,
            final byte encoding,
            final byte packing) {

        // The checksum skips the first 14 bytes at off, where the header goes, so the body must
        // already be in the buffer. totalSize includes those 14 bytes.
        int hash = buf.checksum(off + 14, totalSize - 14);

        new PacketHeader(totalSize, encoding, packing, hash).parse(buf, off);
    }
}
