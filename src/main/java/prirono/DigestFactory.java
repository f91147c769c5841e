package prirono;

import java.security.NoSuchAlgorithmException;
import java.security.MessageDigest;

/** Makes the MD5 buffers of HTTP digest authentication. */
final class DigestFactory {
    private DigestFactory() {
    }

    static DigestBuffer create() {
        try {
            return new DigestBuffer(MessageDigest.getInstance("MD5"));
        } catch (NoSuchAlgorithmException e) {
            // Every JDK provides MD5.
            throw new RuntimeException(e);
        }
    }
}
