/*
 * A callback that receives an integer range as its two bounds.
 */
package prirono.util;

public interface RangeAction
{
  void accept(int fromValue, int toValue);
}
