package prirono.collect.util;

public final class EmptyMapCollection extends EmptyCollection implements MapCollection {

  public EmptyMapCollection(){
  }

  public IMapIterator mapIterator() {
    return EmptyMapIterator.INSTANCE;
  }

  /**
   * Every key gives null, the same as an absent key.
   */
  public Object get(final Object key) {
    return null;
  }
}
