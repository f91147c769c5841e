/*
 * Splits a separator-delimited string and resolves each piece through the element resolver into an
 * Object array. Every piece is resolved before the length check, so a failing element lookup is
 * reported before a count error.
 */
package prirono.util;

/**
 * Array type resolver: Given a separated list of names, returns the resolved objects.
 */
public final class ArrayParser implements NameResolver {

  final NameResolver element;
  final char separator;
  final int minCount;
  final int maxCount;

  /*
   * Associate an array of names with objects
   */
  @Override
  public Object lookup(final String name) throws ChainedException {
    final String[] nameList = CharsetUtil.split(name, separator, false);
    final Object[] result = new Object[nameList.length];
    for (int i = 0; i < nameList.length; i++) {
      result[i] = element.lookup(nameList[i]);
    }
    // The count is checked on the resolved array. The two-argument constructor sets the range to
    // 0..Integer.MAX_VALUE, so any length passes.
    if (result.length < minCount) {
      throw new ChainedException("Too few elements. Needs at least " + minCount);
    }
    if (result.length > maxCount) {
      throw new ChainedException("Too many elements. Needs at most " + maxCount);
    }
    return result;
  }

  public ArrayParser(final NameResolver element, final char separator, final int minCount, final int maxCount) {
    this.element = element;
    this.separator = separator;
    this.minCount = minCount;
    this.maxCount = maxCount;
  }

  public ArrayParser(final NameResolver element, final char separator) {
    this(element, separator, 0, Integer.MAX_VALUE);
  }
}
