/*
 * Immutable pair of two long values, readable within the package.
 */
package prirono;

public final class LongPair {
  LongPair(long first, long second) {
    this.first = first;
    this.second = second;
  }

  final long first, second;
}
