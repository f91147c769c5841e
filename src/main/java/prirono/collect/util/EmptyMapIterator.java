/*
 * Iterator over nothing: hasNext2 is false and size2 is zero, so a caller that checks first never
 * reaches the element accessors, each of which throws a RuntimeException.
 */
package prirono.collect.util;

public final class EmptyMapIterator implements MMapIterator, BaseIterator {

  /**
   * One instance serves every caller, since the iterator keeps no state.
   */
  static final EmptyMapIterator INSTANCE = new EmptyMapIterator();

  public boolean hasNext2(){
    return false;
  }

  public int size2() {
    return 0;
  }

  public Object currentValue() {
    throw new RuntimeException("getValue call on empty iterator");
  }

  public Object nextValue() {
    throw new RuntimeException("nextValue call on empty iterator");
  }

  public Object current() {
    throw new RuntimeException("getKey call on empty iterator");
  }

  public Object next() {
    throw new RuntimeException("nextKey call on empty iterator");
  }

  public Object remove() {
    throw new RuntimeException("remove call on empty iterator");
  }
}
