package prirono.collect.util;

/** Compares strings by splitting each element into segments by a separator char and then compares them lexically by segment length
 */
public final class CharSegmentComparator implements ObjectComparator {

  private final char separator;

/*-------------------------------------------------------------------------*/
  public CharSegmentComparator(final char separator) {
    this.separator = separator;
  }
/*-------------------------------------------------------------------------*/
  public int compare(final Object o1, final Object o2) {
    // Same reference, including both null, is equal; otherwise null sorts before any non-null
    // value.
    if (o1 == o2) return 0;
    if (o1 == null) return -1;
    if (o2 == null) return 1;
    final String s1str = o1.toString(), s2str = o2.toString();
    final int len1 = s1str.length(), len2 = s2str.length();
    int idx;
    // Compare segment by segment, the increment skips the separator
    for (idx = 0; idx < len1 && idx < len2; idx++) {
      int segpos1;
      // segpos1 ends as the length of the segment starting at idx, stopping at the separator or
      // the end.
      for (segpos1 = 0; (idx + segpos1) < len1 && s1str.charAt(idx+segpos1) != separator; segpos1++);
      int segpos2;
      for (segpos2 = 0; (idx + segpos2) < len2 && s2str.charAt(idx+segpos2) != separator; segpos2++);
      int delta = Comparators.compareInts(segpos1, segpos2);
      if (delta != 0) return delta;
      // Segments are of equal length
      for (; segpos1 > 0; segpos1--) { // Due to segpos1 == segpos2
        // idx is advanced here, so the next line reads the same position as idx-1; the two lines
        // must keep this order.
        final char s1Ch = s1str.charAt(idx++);
        final char s2Ch = s2str.charAt(idx-1);
        if (s1Ch != s2Ch)
          return Comparators.compareInts(s1Ch, s2Ch);
      }
    }
    // After a final segment idx can be one past both lengths, so equal strings give -1 vs -1;
    // otherwise the string with chars left sorts last.
    return Comparators.compareInts(len1-idx, len2-idx);
  }
}
