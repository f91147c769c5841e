package prirono.util;

import prirono.syncexec2.LifecycleComponent;

public final class Base32Parser extends LifecycleComponent {
  /**
   * Parses a long from exactly 13 base32 digits, least significant digit first.
   * @param b 13 base32 digits, decoded and returned as a long.
   * @return the decoded long (can be negative).
   * @exception ChainedException If the string does not have exactly 13 characters or contains
   * a character that is not a base32 digit.
   */
  public static long parseBase32(final String b) throws ChainedException {

    int totalCharsRead = b.length();
    if (totalCharsRead != 13) throw new ChainedException("base32-encoded long must be exactly 13 characters");

    long result = 0;
    // The walk goes from the last char to the first, so char 0 ends up in the lowest 5 bits. For
    // example, "1000000000000" gives 1. Thirteen digits make 65 bits, so the top bit of the last
    // char's digit is shifted out.
    for (int i = 12; i >= 0; i--) {
      // Radix 32 accepts 0-9 and a-v in either case.
      final int digit = Character.digit(b.charAt(i), 32);
      if (digit < 0) throw new ChainedException("'" + b.charAt(i) + "' is not a base32 digit");
      result = (result << 5) + digit;
    }
    return result;
  }

  /**
   * This is a library class, it should never be instantiated.
   */
  protected Base32Parser() {
    super(null);
  }
}
