/*
 * A RangeAction that can also map a from/to range to a single int.
 */
package prirono.util;

public interface RangeMapper extends RangeAction
{
  int mapRange(int from, int to);
}
