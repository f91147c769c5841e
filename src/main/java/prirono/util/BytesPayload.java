/*
 * Payload that keeps the given byte array reference itself, uncopied.
 */
package prirono.util;

final public class BytesPayload implements Payload  {

    byte [] bytes;

    public BytesPayload(final byte[] bytes) {
        this.bytes = bytes;
    }

}
