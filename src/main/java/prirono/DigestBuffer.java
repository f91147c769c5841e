/*
 * Every write form ends in MessageDigest.update, so bytes go straight into the hash unbuffered,
 * and each method returns the count consumed.
 */
package prirono;

import java.security.MessageDigest;

import prirono.util.ByteSink;
import prirono.util.ByteVisitor;

/**
 * Byte sink that feeds a MessageDigest; digest() finishes the hash and starts the next one.
 */
final class DigestBuffer implements ByteSink {
    private final MessageDigest digest;

    DigestBuffer(final MessageDigest digest) {
        this.digest = digest;
    }

    byte[] digest() {
        return digest.digest();
    }

    @Override
    public int write(final ByteVisitor b) {
        return b.writeTo(this);
    }

    @Override
    public int writeBytes(final byte[] b) {
        return write(b, 0, b.length);
    }

    @Override
    public int writeBytes(final byte[] b, final int off, final int len) {
        return write(b, off, len);
    }

    @Override
    public int writeByte(final int b) {
        // Only the low eight bits of b reach the hash, so 0x1FF hashes as 0xFF.
        digest.update((byte) b);
        return 1;
    }

    @Override
    public int write(final byte[] b) {
        return write(b, 0, b.length);
    }

    @Override
    public int write(final byte[] b, final int off, final int len) {
        // update either takes all len bytes or throws on a bad range, so len is returned as
        // written.
        digest.update(b, off, len);
        return len;
    }
}
