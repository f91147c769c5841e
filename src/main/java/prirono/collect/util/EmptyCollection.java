/*
 * Answers every collection query as for zero keys: size 0, no key found, a null first key, the
 * shared empty key array, and iteration through the one shared empty map iterator. Two subclasses
 * add keyed and map lookups, and one instance of each is kept in the constants at the end.
 */
package prirono.collect.util;

import prirono.util.ArraySort;

public class EmptyCollection implements Collection {

  EmptyCollection() {
  }

  public final IMapIterator emptyMapIterator() {
    return EmptyMapIterator.INSTANCE;
  }

  public final String toString() {
    return "[]";
  }
  public final boolean isEmpty() {
    return true;
  }
  public final int size() {
    return 0;
  }
  public final boolean containsKey(final Object key) {
    return false;
  }
  public final int keys(final Object[] target) {
    return 0;
  }
  public final Object getFirstKey() {
    return null;
  }
  public final Object[] keys() {
    return ArraySort.EMPTY;
  }
  public IIterator iterator() {
    return emptyMapIterator();
  }

  public static final CollectionConstants EMPTY_KEYED = new EmptyKeyedCollection();
  public static final MapCollection       EMPTY_MAP   = new EmptyMapCollection();
}
