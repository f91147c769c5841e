/*
 * Holds one side of a key agreement over a fixed 1024-bit prime with generator 2. The constructor
 * picks a random exponent and computes the public value. deriveSession checks the peer's value z
 * and hashes both public values into two scalars. It then combines them with the peer key v and
 * the private value into a shared secret. The local and remote flag bits chosen together decide
 * which packet codec is built from that secret. Static helpers decode stored keys that start with
 * a two-byte magic.
 */
package prirono;

import java.math.BigInteger;
import java.security.SecureRandom;
import prirono.util.BufferEmptyException;
import prirono.util.ByteOrderUtil;
import prirono.util.ChainedException;
import prirono.util.ConfigParser;
import prirono.util.OctoBuffer;
import prirono.util.xml.AttributeHolder;

public final class OctoSakeKeyAgreement {
  static final BigInteger prime;
  static final BigInteger generator;
  static {
    // Sixteen 8-byte values fill the 128-byte buffer exactly; it is read below as an unsigned
    // big-endian number.
    final OctoBuffer z1 = new OctoBuffer (128);
    z1.writeLongValue (-5755950698943829350L);
    z1.writeLongValue (-5298210339897272752L);
    z1.writeLongValue (1140077691959795037L);
    z1.writeLongValue (-3117895349749612923L);
    z1.writeLongValue (-3779901641652737888L);
    z1.writeLongValue (-6171273147976897509L);
    z1.writeLongValue (5120576507425036316L);
    z1.writeLongValue (4977744708354659200L);
    z1.writeLongValue (-3929976565454848331L);
    z1.writeLongValue (-326304511641788212L);
    z1.writeLongValue (189877613640441430L);
    z1.writeLongValue (-5139470224797473597L);
    z1.writeLongValue (5084576527621357007L);
    z1.writeLongValue (319870965848723623L);
    z1.writeLongValue (6606896865998995177L);
    z1.writeLongValue (-5585512097076920569L);
    prime = new BigInteger (1, z1.copy());
    generator = BigInteger.valueOf (2);
  }

  /**
   * Between 2^10 and 2^80 because bit 10 is always set, so it is never zero or tiny.
   */
  private final BigInteger randomExponent;
  private final byte [] publicValue;
  private final int flags;
  private final BigInteger privateValue;

  /**
   * Performs the final steps of the Sake key agreement, given the remote
   * values. The result is the session's codec.
   * 
   * @param pubKey optional remote flags, read from its first four bytes
   * @param v the remote user's public key
   * @param z the remote value from which the session key is computed
   * @return the codec for the negotiated protection level
   * @throws ChainedException if the values are invalid or negotiation fails
   */
  public ConnectionMarker deriveSession (
      final byte [] pubKey, final BigInteger v, final byte [] z)
      throws ChainedException {
    // z is read as unsigned and reduced mod the prime before the range checks.
    final BigInteger z1 =
        (new BigInteger (1, z)).mod (prime);
    // Rejects 0, 1 and P-1, for which the result below would take only one or two values.
    if (z1.compareTo (BigInteger.ONE) <= 0) {
      throw new ChainedException ("Z must not be zero or one!");
    }
    if (z1.add (BigInteger.ONE).compareTo (prime) == 0) {
      throw new ChainedException ("Z must not be P-1!");
    }

    final ChecksumBuffer hash = RandomSource.newCipher();
    // The same two values hashed in the opposite order give two different scalars.
    final BigInteger u = hashToScalar (hash, publicValue, z);
    final BigInteger v2 = hashToScalar (hash, z, publicValue);

    // The sign of the comparison is passed to the codec below; equal scalars are rejected.
    final int c = u.compareTo (v2);
    if (c == 0) {
      throw new ChainedException ("U == u; possible parrot attack?");
    }

    // Computes (z1 * v^v2)^(randomExponent + u * privateValue) mod prime.
    final BigInteger zTotal =
        z1.multiply (
                  v.modPow (v2, prime)).modPow (
                                                  randomExponent.add (
                                                                    u.multiply (privateValue)),
                                                  prime);
    final byte [] zMaterial = zTotal.toByteArray();
    final int flags2;
    // A peer that sends fewer than four flag bytes is treated as offering only flag 1.
    if (pubKey == null || pubKey.length < 4) flags2 = 1;
    else flags2 = ByteOrderUtil.readInt (pubKey, 0);
    // Only the bits both sides allow count; for example local 7 and remote 3 give 3.
    final int flags3 = flags & flags2;
    final ConnectionMarker authCode;
    // Bit 4 or bit 2 keys AES with a digest of the secret; bit 4 selects the SequenceGenerator,
    // bit 2 alone the weaker codec. Flags 3 thus take the weak branch.
    if ((flags3 & 6) != 0) {
      final ChecksumBuffer sha = RandomSource.newCipher();
      sha.writeBytes (zMaterial);
      final byte [] digest = sha.digest();

      final AesCipher orc = new AesCipher (digest, 0, digest.length);
      authCode =
          (((flags3 & 4) != 0) ? new SequenceGenerator (
                                                                             this, c,
                                                                             orc,
                                                                             flags2, null)
                                          : new ChecksumPacketCodec (
                                                                         c, sha,
                                                                         orc,
                                                                         "using weak crypto"));
    }
    else if ((flags3 & 1) != 0) {
      // Integrity only: an HMAC keyed with the shared secret
      final HmacDigest hsha2;
      // The buffer holds exactly zMaterial.length bytes, so the key read cannot fall short and a
      // failure is rethrown unchecked.
      try {
        hsha2 =
            new HmacDigest (64, hash, 16, zMaterial.length,
                                  new OctoBuffer (zMaterial));
      } catch (final BufferEmptyException eb4) {
        throw new RuntimeException (eb4);
      }

      authCode =
          new ChecksumPacketCodec (
                                         c, hsha2, null,
                                         flags > 1 ? "communication not encrypted"
                                                                   : null);
    }
    else throw new ChainedException ("OctoSAKE protocol negotiation failed");

    return authCode;
  }

  private static BigInteger parseKeyWithMagic (final short magic,
                                               final AttributeHolder b1, final String s)
      throws ChainedException {
    final byte [] bs = ConfigParser.readBytes (b1, s);
    try {
      return decodeKey (magic, bs);
    }
    catch (final ChainedException h1) {
      throw new ChainedException (b1, s, h1.getMessage());
    }
  }

  private BigInteger hashToScalar (final ChecksumBuffer sha,
                                   final byte [] cz1, final byte [] cz2) {
    sha.writeBytes (cz1);
    sha.writeBytes (cz2);
    final OctoBuffer z1 = new OctoBuffer (sha.size());

    sha.copyTo (z1);
    // Keeps the last 6 bytes of the digest, so the result lies between 1 and 2^48 after adding
    // one; adding one rules out zero.
    z1.skipBytes (z1.size() - 6);
    return (new BigInteger (1, z1.readRemaining()))
        .add (BigInteger.ONE);
  }

  public void writePublicValue (final OctoBuffer z1) {
    z1.writeBytes (publicValue);
  }

  public OctoSakeKeyAgreement (final BigInteger private1,
                               final int flags) {
    final SecureRandom srand =
        RandomSource.getInstance().getSecureRandom();
    privateValue = private1;
    // Uses 80 random bits; see randomExponent for the range.
    randomExponent =
        new BigInteger (80, srand).setBit (10);
    publicValue =
        generator.modPow (randomExponent, prime).toByteArray();
    this.flags = flags;
  }

  public OctoBuffer encodePublic() {
    final OctoBuffer z1 = new OctoBuffer();
    // Writes only the local flags, which the peer reads back as the four-byte flag value in
    // deriveSession.
    z1.writeLength (flags);
    return z1;
  }

  static int flagsOf (final OctoSakeKeyAgreement a) {
    return a.flags;
  }

  public static BigInteger parseKeyType1 (final AttributeHolder b1,
                                          final String s)
      throws ChainedException {
    // Same parsing as parseKeyType2, but with a different expected magic.
    return parseKeyWithMagic ((short) -20479, b1, s);
  }

  private static BigInteger decodeKey (final short magic, final byte [] bs)
      throws ChainedException {
    final OctoBuffer z1 = new OctoBuffer (bs);
    try {
      // The first two bytes must match the expected magic; the rest is the unsigned key value.
      final short s = z1.readShort2();
      if (s != magic) {
        throw new ChainedException ("Bad octoSAKE key magic (expected "
                             + Integer.toHexString (0xFFFF & magic) + "; got "
                             + Integer.toHexString (0xFFFF & s) + ")");
      }
      else return new BigInteger (1, z1.readRemaining());
    }
    catch (final BufferEmptyException i1) {
      // A value of fewer than two bytes cannot hold the magic.
      throw new ChainedException ("Too short for octoSAKE key");
    }
  }

  public static BigInteger parseKeyType2 (final AttributeHolder b1,
                                          final String s)
      throws ChainedException {
    return parseKeyWithMagic ((short) -20478, b1, s);
  }
}
