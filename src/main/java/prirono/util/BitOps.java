package prirono.util;

/**
 * Operations on bits.
 */
public final class BitOps {

  /**
   * Swapping halves, then bytes, nibbles, pairs and bits reverses all 32 bits, and the shift keeps
   * the top width bits. For example, i=1 with width=4 gives 8. With width 0, Java masks the shift
   * to 0.
   */
  public static int reverseBitsWidth(final int i, final int width) {
    int r = (i & 0xffff) << 16 | (i >>> 16) & 0xffff;
    r = (r & 0x00FF00FF) << 8 | (r >>> 8) & 0x00FF00FF;
    r = (r & 0x0F0F0F0F) << 4 | (r >>> 4) & 0x0F0F0F0F;
    r = (r & 0x33333333) << 2 | (r >>> 2) & 0x33333333;
    r = (r & 0x55555555) << 1 | (r >>> 1) & 0x55555555;
    return r >>> (Integer.SIZE - width);
  }

  /**
   * @return the index of the highest set bit in x, or -1 if x is 0.
   */
  public static int highestBitIndex(int x) {
    int n;

    if (x == 0) return (-1);
    n = 0;
    // Each step finds a zero top part, adds its size to n and shifts it out. For example, x=1 ends
    // with n=30 and returns 0.
    if ((x & 0xFFFF0000) == 0) {
      n = 16;
      x <<= 16;
    }
    if ((x & 0xFF000000) == 0) {
      n |= 8;
      x <<= 8;
    }
    if ((x & 0xF0000000) == 0) {
      n |= 4;
      x <<= 4;
    }
    if ((x & 0xC0000000) == 0) {
      n |= 2;
      x <<= 2;
    }
    return (x & 0x80000000) == 0 ? 30 - n : 31 - n;
  }


  /**
   * @return the number of bits set in x.
   */
  public static int bitCount(long x) {
    int result = 0;
    while (x != 0) {
      result += (1L & x);
      // The unsigned shift lets negative values finish within 64 steps.
      x >>>= 1;
    }
    return result;
  }
}
