/*
 * Iterates one key/value pair: either next or nextValue marks it consumed, so hasNext2 turns false
 * after the first of them. current and currentValue keep returning the pair, and size2 stays 1.
 */
package prirono.collect.util;

public final class SingleEntryIterator implements IMapIterator {

  private final Object key;
  private Object value;
  private boolean consumed;

  public SingleEntryIterator(final Object key, final Object orig){
    this.key = key; this.value = orig;
    consumed = false;
  }

  public int size2() {
    return 1;
  }

  public boolean hasNext2() {
    return !consumed;
  }

  public Object next() {
    consumed=true;
    return key;
  }

  public Object nextValue() {
    consumed=true;
    return value;
  }

  public Object current() {
    return key;
  }

  public Object currentValue() {
    return value;
  }

}
