/*
 * Holds exactly one element and answers every query with it: any index given to get, getValue and
 * the first key all return it, and containsKey compares using null-aware equals.
 */
package prirono.collect.util;

public final class SingletonCollection implements CollectionConstants {
  private final Object element;

  public SingletonCollection(final Object onlyElement){
    this.element = onlyElement;
  }

  public String toString() {
    return "[" + element + "]";
  }

  public int size() {
    return 1;
  }

  public boolean isEmpty() {
    return false;
  }

  public boolean containsKey(final Object key) {
    return key == null ? element == null : key.equals(element);
  }

  public int keys(final Object[] target) {
    // Writes only slot 0, so the target needs a length of at least 1.
    target[0] = element;
    return 1;
  }

  public Object getFirstKey() {
    return element;
  }

  public Object[] keys() {
    return new Object[] { element };
  }

  public Object getValue() {
    return element;
  }

  public IIterator iterator() {
    // The iterator yields the element as its key, paired with a null value.
    return new SingleEntryIterator(element, null);
  }

  public Object get(final int idx) {
    return element;
  }

}
