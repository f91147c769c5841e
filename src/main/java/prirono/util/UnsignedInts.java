package prirono.util;

/**
 * Unsigned comparisons in int space.
 */
public final class UnsignedInts {

  public static boolean lessThanUnsigned(final int a, final int b) {
    // Flipping the sign bit maps unsigned order onto signed order. For example, 0xFFFFFFFF becomes
    // 0x7FFFFFFF, the largest value.
    return (a ^ 0x80000000) < (b ^ 0x80000000);
  }
}
