/*
 * Parses a name with ConfigParser.parseInt and returns it boxed if it lies within min..max.
 * Otherwise it throws a message that names whichever bounds are set.
 */
package prirono.util;

/**
 * Parses an int that must lie between 'min' and 'max'; these may be Integer.MIN_VALUE and Integer.MAX_VALUE.
 */
public final class IntRangeParser implements NameResolver {
  
  final int min;
  final int max;

  @Override
  public Object lookup(final String  name) throws ChainedException {
    int result = ConfigParser.parseInt(name);
    if (result < min || result > max) {
      // A bound at the int extreme counts as unset and is left out of the message.
      if (min != Integer.MIN_VALUE && max != Integer.MAX_VALUE) {
        throw new ChainedException("Must be a number between "+min+" and " + max); 
      } else if (min != Integer.MIN_VALUE) {
        throw new ChainedException("Must be a number larger than or equal to " + min);
      } else if (max != Integer.MAX_VALUE) {
        throw new ChainedException("Must be a number small then or equal to " + max);
      } else {
        return null;//never triggers
      }        
    } else {
      return result;
    }
  }

  /**
   * With both bounds at the int extremes, every parsed int passes the range check.
   */
  public IntRangeParser() {
    this.min = Integer.MIN_VALUE;
    this.max = Integer.MAX_VALUE;
  }
}
