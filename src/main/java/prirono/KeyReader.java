/*
 * Builds signing, verifying, decrypting and digest objects from binary key records. readKey
 * receives a tag and a DataReader holding the key material, and the tag alone selects the field
 * layout and the wrapper returned. RSA signing or verifying uses SignatureChannel, DSA uses
 * DsaSignatureCodec, RSA decryption uses RsaPreMasterSecret, and SHA-1 or MD5 uses DigestChecksum.
 * Every big number is read from its bytes as an unsigned big-endian value. Each Signature comes
 * from the same provider as the KeyFactory that made its key.
 */
package prirono;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import prirono.util.BufferEmptyException;
import prirono.util.ChainedException;
import prirono.util.DataReader;

/**
 * Loads keys from binary data.
 */
public final class KeyReader extends RandomSource
{
  /**
   * Builds a private DSA key from x and the parameters' p, q and g, and returns a codec that can
   * sign but holds no public key.
   */
  private BlockMessage dsaPrivateKey(final byte[] data, final DSAParams parameters) throws NoSuchAlgorithmException,
      InvalidKeySpecException, KeyException, NoSuchProviderException
  {
    PrivateKey key;
    Signature signature;
    Provider provider;
    KeyFactory keyFactory;
    DSAPrivateKeySpec p;
    p = new DSAPrivateKeySpec(new BigInteger(1, data), parameters.getP(), parameters.getQ(),
        parameters.getG());
    keyFactory = KeyFactory.getInstance("DSA");
    provider = keyFactory.getProvider();
    signature = Signature.getInstance("SHA1withDSA", provider.getName());
    key = keyFactory.generatePrivate(p);
    return new DsaSignatureCodec(signature, null, key);
  }

  /**
   * Reads the eight fields of an RSA CRT private key in the order the spec constructor takes them:
   * modulus, public exponent, private exponent, the two primes, the two prime exponents and the
   * CRT coefficient. The public exponent is read with length 4 and the rest with 256.
   */
  private static RSAPrivateCrtKeySpec readRsaPrivateKeySpec(final DataReader reader) throws BufferEmptyException
  {
    return new RSAPrivateCrtKeySpec(new BigInteger(1, reader.readBytes2(256)), new BigInteger(1,
        reader.readBytes2(4)), new BigInteger(1, reader.readBytes2(256)), new BigInteger(1, reader
        .readBytes2(256)), new BigInteger(1, reader.readBytes2(256)), new BigInteger(1, reader
        .readBytes2(256)), new BigInteger(1, reader.readBytes2(256)), new BigInteger(1, reader
        .readBytes2(256)));
  }

  /**
   * Reads the modulus and then the public exponent, the same leading layout as the private record,
   * and returns a channel holding only the public key.
   */
  private static BlockMessage readRsaPublicKey(final DataReader reader) throws NoSuchAlgorithmException,
      KeyException, InvalidKeySpecException, NoSuchProviderException, BufferEmptyException
  {
    BigInteger modulus = new BigInteger(1, reader.readBytes2(256));
    BigInteger exponent = new BigInteger(1, reader.readBytes2(4));
    RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, exponent);
    KeyFactory factory = KeyFactory.getInstance("RSA");
    Signature signature = Signature.getInstance("SHA1withRSA", factory.getProvider().getName());
    PublicKey key = factory.generatePublic(spec);
    return new SignatureChannel(signature, key, null);
  }

  /**
   * Public counterpart of dsaPrivateKey: y plus the shared parameters, with no private key in the
   * codec.
   */
  private static BlockMessage dsaPublicKey(final byte[] data, final DSAParams parameters)
      throws NoSuchAlgorithmException, KeyException, InvalidKeySpecException, NoSuchProviderException
  {
    PublicKey key;
    Signature signature;
    Provider provider;
    KeyFactory keyFactory;
    DSAPublicKeySpec p;
    p = new DSAPublicKeySpec(new BigInteger(1, data), parameters.getP(), parameters.getQ(),
        parameters.getG());
    keyFactory = KeyFactory.getInstance("DSA");
    provider = keyFactory.getProvider();
    signature = Signature.getInstance("SHA1withDSA", provider.getName());
    key = keyFactory.generatePublic(p);
    return new DsaSignatureCodec(signature, key, null);
  }

  /**
   * Reads the same private record layout as readRsaSignPrivate but yields a PKCS#1 v1.5 decrypting
   * cipher. A missing padding scheme is rethrown as NoSuchAlgorithmException so that it fits the
   * declared exceptions.
   */
  private static BlockMessage readRsaDecryptor(final DataReader reader) throws NoSuchAlgorithmException,
      InvalidKeySpecException, InvalidKeyException, NoSuchProviderException, BufferEmptyException
  {
    Cipher encrypter;
    RSAPrivateCrtKeySpec spec;
    spec = readRsaPrivateKeySpec(reader);
    PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(spec);
    try
    {
      encrypter = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      encrypter.init(Cipher.DECRYPT_MODE, key);
      return new RsaPreMasterSecret(encrypter);
    }
    catch(NoSuchPaddingException e)
    {
      throw new NoSuchAlgorithmException(e);
    }
  }

  @Override
  protected BlockMessage readKey(short keyChecksum, final DataReader reader) throws ChainedException,
      NoSuchAlgorithmException, KeyException, NoSuchProviderException
  {
    // Any tag not listed returns null, so callers must treat null as an unknown key type.
    // InvalidKeySpecException from any case is wrapped in an unchecked RuntimeException.
    switch (keyChecksum)
    {
      case -30142:
        try
        {
          return readRsaSignPrivate(reader);
        }
        catch(InvalidKeySpecException e)
        {
          throw new RuntimeException(e);
        }
      case -16080:
        try
        {
          return readRsaDecryptor(reader);
        }
        catch(InvalidKeySpecException e)
        {
          throw new RuntimeException(e);
        }
      case -31467:
        // The DSA pairs differ in parameter set and public length: 64 with secondCurve and 128
        // with primeCurve, while both private values use length 20.
        try
        {
          return dsaPrivateKey(reader.readBytes2(20), SignatureCodec.secondCurve);
        }
        catch(InvalidKeySpecException e)
        {
          throw new RuntimeException(e);
        }
      case -31448:
        try
        {
          return dsaPublicKey(reader.readBytes2(64), SignatureCodec.secondCurve);
        }
        catch(InvalidKeySpecException e)
        {
          throw new RuntimeException(e);
        }
      case -30079:
        try
        {
          return readRsaPublicKey(reader);
        }
        catch(InvalidKeySpecException e)
        {
          throw new RuntimeException(e);
        }
      case -30699:
        try
        {
          return dsaPrivateKey(reader.readBytes2(20), SignatureCodec.primeCurve);
        }
        catch(InvalidKeySpecException e)
        {
          throw new RuntimeException(e);
        }
      case -30680:
        try
        {
          return dsaPublicKey(reader.readBytes2(128), SignatureCodec.primeCurve);
        }
        catch(InvalidKeySpecException e)
        {
          throw new RuntimeException(e);
        }
      // Each digest tag first passes an expected byte to checkExtraByte. It then builds a checksum
      // whose depth, 20 or 16, equals the output size in bytes of SHA-1 or MD5.
      case 276:
        checkExtraByte(reader, (byte) -46);
        return digestKey(20, MessageDigest.getInstance("SHA-1"));
      case 12294:
        checkExtraByte(reader, (byte) 68);
        return digestKey(16, MessageDigest.getInstance("MD5"));
    }
    return null;
  }

  private BlockMessage readRsaSignPrivate(final DataReader reader) throws NoSuchAlgorithmException,
      InvalidKeySpecException, KeyException, NoSuchProviderException, BufferEmptyException
  {
    RSAPrivateCrtKeySpec spec = readRsaPrivateKeySpec(reader);
    KeyFactory factory = KeyFactory.getInstance("RSA");
    Provider provider = factory.getProvider();
    Signature signature = Signature.getInstance("SHA1withRSA", provider.getName());
    PrivateKey key = factory.generatePrivate(spec);
    return new SignatureChannel(signature, null, key);
  }

  private ChecksumBuffer digestKey(final int depth, final MessageDigest digest)
  {
    return new DigestChecksum(depth, digest, depth);
  }
}
