/*
 * Feeds every byte written through writeByte or writeRange into one JDK Signature, then lets a
 * subclass emit the result through parseBody or check it through isReady. The constructor and
 * reset both run init, so the Signature is in sign mode when a private key is given and otherwise
 * in verify mode. Call reset after each message so the next one starts fresh. Checked key and
 * signature exceptions are rethrown unchecked.
 */
package prirono;

import java.security.KeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import prirono.util.ByteSink;
import prirono.util.ByteStream;

/**
 * Signs with the private key or verifies with the public key the bytes written to it, through
 * the JDK's Signature. size is the length of the signature it writes.
 */
public abstract class SignatureHandler extends BlockMessage {
    protected final Signature signature;
    protected final PublicKey publicKey;
    protected final PrivateKey privateKey;
    private final int length;

    protected SignatureHandler(final int length, final Signature signature, final PublicKey publicKey,
            final PrivateKey privateKey) throws KeyException {
        this.length = length;
        this.signature = signature;
        this.publicKey = publicKey;
        this.privateKey = privateKey;
        init();
    }

    private void init() throws KeyException {
        // The private key wins when both are set. With neither key, the Signature stays
        // uninitialised and update throws.
        if (privateKey != null) signature.initSign(privateKey);
        else if (publicKey != null) signature.initVerify(publicKey);
    }

    public abstract void writeSignatureTo(ByteSink sink);

    public abstract boolean verifySignature(ByteStream input);

    @Override
    public final void parseBody(final ByteSink sink) {
        writeSignatureTo(sink);
    }

    @Override
    public final boolean isReady(final ByteStream input) {
        return verifySignature(input);
    }

    // Starts a new signature or verification with the key this handler holds.
    @Override
    public final void reset() {
        try {
            init();
        } catch (KeyException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final int writeByte(final int b) {
        try {
            signature.update((byte) b);
        } catch (SignatureException e) {
            throw new RuntimeException(e);
        }
        // One byte was consumed, matching the single update call.
        return 1;
    }

    @Override
    public final int writeRange(final byte[] b, final int off, final int len) {
        try {
            signature.update(b, off, len);
        } catch (SignatureException e) {
            throw new RuntimeException(e);
        }
        return len;
    }

    @Override
    public final int size() {
        // This is the fixed length given at construction, not a count of the bytes fed in.
        return length;
    }
}
