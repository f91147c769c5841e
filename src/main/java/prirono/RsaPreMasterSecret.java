/*
 * Collects the bytes written to it, and in parseBody decrypts them in one doFinal call with the
 * supplied Cipher before writing the result to the sink. Any outcome other than a 48-byte
 * plaintext is swapped for random bytes, so the sink always receives exactly 48.
 */
package prirono;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import prirono.util.ByteSink;
import prirono.util.ByteStream;
import prirono.util.OctoBuffer;

/**
 * An RSA-encrypted pre-master secret. The written bytes are decrypted with the
 * given cipher; a result that is not 48 bytes long is replaced by random bytes.
 **/
public final class RsaPreMasterSecret extends BlockMessage
{
    private final OctoBuffer buffer = new OctoBuffer();
    private final Cipher cipher;

    public RsaPreMasterSecret(Cipher rsaCipher)
    {
        this.cipher = rsaCipher;
    }

    @Override
    public void reset()
    {
    }

    @Override
    public void parseBody(ByteSink rd)
    {
        byte[] plaintext = null;
        try
        {
            // A bad block size or bad padding is only logged and leaves plaintext null.
            plaintext = cipher.doFinal(buffer.takeArray());
        }
        catch (IllegalBlockSizeException blockEx)
        {
            Logger.log((Object) ("RSA: illegal block size: "
                    + blockEx.getMessage()), 10, "RSAPMS");
        }
        catch (BadPaddingException padEx)
        {
            Logger.log((Object) ("RSA: bad padding: "
                    + padEx.getMessage()), 10, "RSAPMS");
        }
        // A failed decryption and a wrong length are treated alike, and the caller gets no
        // separate signal.
        if (plaintext == null || plaintext.length != 48)
        {
            // Generate random replacement pre-master secret.
            plaintext = new byte[48];
            RandomSource.getInstance().getRandom().nextBytes(
                    plaintext);
        }
        rd.write(plaintext);
    }

    @Override
    public int writeByte(int n)
    {
        return buffer.writeByte(n);
    }

    @Override
    public int writeRange(byte[] block, int start, int len)
    {
        return buffer.writeRange(block, start, len);
    }

    @Override
    public int size()
    {
        // The size is fixed at 48, matching what parseBody writes.
        return 48;
    }

    @Override
    public boolean isReady(ByteStream block)
    {
        throw new NotSupportedException();
    }
}
