package prirono.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Base64;

/**
 * Conversions between strings and bytes: UTF-8 text, hexadecimal and base64 byte strings, and
 * %XX-escaped text.
 */
public final class StringCodec {

  static final Charset UTF8 = Charset.forName("UTF-8");

  /** Decodes base64 text. */
  public static final Base64.Decoder decoder = Base64.getDecoder();

  private static final char[] HEX = "0123456789abcdef".toCharArray();

  /** The UTF-8 bytes of the string. */
  public static byte[] encode(String text) {
    return text.getBytes(UTF8);
  }

  public static byte[] toBytes(String text) {
    return encode(text);
  }

  /** The readable bytes of the data as a hexadecimal string; the data is not consumed. */
  public static String encode(ByteSequence data) {
    final byte[] bytes = data.copy();
    final char[] out = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++) {
      out[2 * i] = HEX[(bytes[i] >> 4) & 15];
      out[2 * i + 1] = HEX[bytes[i] & 15];
    }
    return new String(out);
  }

  /** The bytes of a hexadecimal string as written by {@link #encode(ByteSequence)}; null gives null. */
  public static byte[] decode(String hex) throws ChainedException {
    if (hex == null) {
      return null;
    }
    if (hex.length() % 2 != 0) {
      throw new ChainedException("Odd number of hex digits in '" + hex + "'");
    }
    final byte[] out = new byte[hex.length() / 2];
    for (int i = 0; i < out.length; i++) {
      final int hi = Character.digit(hex.charAt(2 * i), 16);
      final int lo = Character.digit(hex.charAt(2 * i + 1), 16);
      if (hi < 0 || lo < 0) {
        throw new ChainedException("Not a hex string: '" + hex + "'");
      }
      out[i] = (byte) ((hi << 4) | lo);
    }
    return out;
  }

  /** Decodes UTF-8; malformed input becomes U+FFFD. */
  public static String decode(byte[] data, int offset, int length) {
    return new String(data, offset, length, UTF8);
  }

  public static String decode(byte[] data) {
    return decode(data, 0, data.length);
  }

  public static String toBase64(byte[] data) {
    return Base64.getEncoder().encodeToString(data);
  }

  public static byte[] decodeBase64(String text) throws ChainedException {
    try {
      return decoder.decode(text);
    } catch (IllegalArgumentException e) {
      throw new ChainedException("Bad base64: " + e.getMessage());
    }
  }

  /**
   * Replaces each %XX escape by its byte and reads the bytes as UTF-8. A '%' without two hex
   * digits after it fails.
   */
  public static String decodeText(String text) throws ChainedException {
    if (text.indexOf('%') < 0) {
      return text;
    }
    final ByteArrayOutputStream out = new ByteArrayOutputStream(text.length());
    int i = 0;
    while (i < text.length()) {
      int next = text.indexOf('%', i);
      if (next < 0) {
        next = text.length();
      }
      final byte[] plain = text.substring(i, next).getBytes(UTF8);
      out.write(plain, 0, plain.length);
      if (next < text.length()) {
        final int hi = next + 2 < text.length() ? Character.digit(text.charAt(next + 1), 16) : -1;
        final int lo = hi < 0 ? -1 : Character.digit(text.charAt(next + 2), 16);
        if (lo < 0) {
          throw new ChainedException("Bad %-escape in '" + text + "'");
        }
        out.write((hi << 4) | lo);
        next += 3;
      }
      i = next;
    }
    return decode(out.toByteArray());
  }

  /** Like {@link #decodeText}, but text that does not decode is returned as it is. */
  public static String decodeValue(String text) {
    try {
      return decodeText(text);
    } catch (ChainedException e) {
      return text;
    }
  }

  public static String format(int value) {
    return Integer.toString(value);
  }

  private StringCodec() {
  }
}
