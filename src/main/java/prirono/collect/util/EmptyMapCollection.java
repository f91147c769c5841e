/*
 * Empty map view on top of EmptyCollection: both map iterators are the shared empty iterator, and
 * every key lookup returns null.
 */
package prirono.collect.util;

public final class EmptyMapCollection extends EmptyCollection implements MapCollection {

  public EmptyMapCollection(){
  }

  public IMapIterator mapIterator_2() {
    return EmptyMapIterator.INSTANCE;
  }

  public IMapIterator iterator_2() {
    return EmptyMapIterator.INSTANCE;
  }

  public Object get(final Object key) {
    return null;
  }
}
