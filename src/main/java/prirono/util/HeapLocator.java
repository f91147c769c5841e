/*
 * A handle for one heap entry: its array index, key, value and owning heap.
 */
package prirono.util;

public interface HeapLocator
{
  void setIndex(int idx);
  int getIndex();
  boolean belongsTo(Object heap);
  Object getKey();
  Object getValue();
  Object setValue(Object newValue);
  void setKey(Object key);
  void setHeap(Object heap);
}
