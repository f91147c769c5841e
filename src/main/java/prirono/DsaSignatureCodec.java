/*
 * Signs and verifies through a java.security Signature held by the SignatureHandler base. Signing
 * passes the signature bytes through SignatureCodec to the sink. Verification reads an encoded
 * signature from the stream into a local buffer and checks it, resetting and returning false on
 * short input or a rejected signature.
 */
package prirono;

import java.security.KeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import prirono.util.BufferEmptyException;
import prirono.util.ByteSink;
import prirono.util.ByteStream;

public final class DsaSignatureCodec extends SignatureHandler {
  @Override
  public void writeSignatureTo(ByteSink outputStream) {
    try {
      byte[] sig = signature.sign();
      SignatureCodec.validateDerSignature(sig, 0, sig.length, outputStream);
    }
    catch (java.security.SignatureException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public boolean verifySignature(ByteStream buffer) {
    if (publicKey == null)
      return false;
    // Fixed 48-byte buffer; the position writeSignature returns is used as the length handed to
    // verify.
    final byte[] sig = new byte[48];
    final int pos;
    try {
      pos = SignatureCodec.writeSignature(buffer, sig, 0);
    }
    catch (BufferEmptyException e) {
      reset();
      return false;
    }
    try {
      return signature.verify(sig, 0, pos);
    }
    catch (SignatureException e) {
      Logger.logLevel("Signature badness: " + e.getMessage(), 12, "javaDSA");
      reset();
    }
    catch (ArithmeticException e) {
      Logger.logLevel("Arithmetic signature badness: " + e.getMessage(), 12, "javaDSA");
      reset();
    }
    return false;
  }

  DsaSignatureCodec(Signature dsa, PublicKey publicKey, PrivateKey k) throws KeyException {
    super(40, dsa, publicKey, k);
  }
}
