/*
 * Packs a marker byte 3, the low five bytes of time in little-endian order and then the handshake
 * bytes into a buffer, and wraps the buffer's bytes as a payload.
 */
package prirono.util;

import prirono.EndPoint;

final public class PayloadBuilder {

    public static Payload build(final byte[] handshake, final long time) {
        final OctoBuffer o = new OctoBuffer();
        o.writeByte((byte) 3);
        o.writeByte((byte)(time & 0xff));
        o.writeByte((byte)((time >> 8) & 0xff));
        o.writeByte((byte)((time >> 16) & 0xff));
        o.writeByte((byte)((time >> 24) & 0xff));
        o.writeByte((byte)((time >> 32) & 0xff));
        o.writeBytes(handshake);
        return new BytesPayload(o.copy());
    }

    public static byte[] addressBytes(final EndPoint endpoint) {
        return endpoint.toBytes();
    }

}
