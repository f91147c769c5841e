/*
 * Empty keyed view on top of EmptyCollection, where every index lookup and getValue return null.
 */
package prirono.collect.util;

public final class EmptyKeyedCollection extends EmptyCollection implements CollectionConstants {

  public EmptyKeyedCollection(){
  }

  public Object get(final int idx) {
    return null;
  }

  public Object getValue() {
    return null;
  }
}
