/*
 * Verifies and produces signatures with a java.security.Signature held by SignatureHandler, using
 * 256 as the signature size.
 */
package prirono;

import java.security.KeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import prirono.util.ByteStream;
import prirono.util.ByteSink;

public final class SignatureChannel
   extends SignatureHandler {

   @Override
   public boolean verifySignature (ByteStream in) {
      // At most 256 bytes are read and only the l bytes actually read are verified; a
      // SignatureException resets the handler and counts as a failed check.
      byte[] sig = new byte[256];
      int l = in.read5(sig);
      boolean done;
      try {
         done = signature.verify(sig, 0, l);
      } catch (SignatureException ex) {
         reset();
         done = false;
      }
      return done;
   }

   @Override
   public void writeSignatureTo (ByteSink dst) {
      try {
         dst.writeBytes(signature.sign());
      } catch (SignatureException ex) {
         throw new RuntimeException(ex);
      }
   }

   SignatureChannel (Signature d, PublicKey s, PrivateKey i)
      throws KeyException
   {
      super(256, d, s, i);
   }
}
