/*
 * Iterates an ExpiringMap2's entries, unwrapping each value with entryValueOf. remove reads the
 * current value first and drops it from the map's expiry queue, then removes the entry, so both
 * structures stay in step.
 */
package prirono.collect.util;

import prirono.util.HeapLocator;

public final class KeyRemovingIterator extends MapIteratorDecorator {
  final ExpiringMap2 map;

  KeyRemovingIterator(final ExpiringMap2 expiringMap) {
    super(ExpiringMap2.entriesOf(expiringMap).mapIterator());
    map = expiringMap;
  }

  protected Object decorateValue(final Object origValue) {
    return ExpiringMap2.entryValueOf(origValue);
  }

  public Object remove() {
    ExpiringMap2.expiryQueueOf(map).remove(
        (HeapLocator) delegateMap.currentValue());
    return delegateMap.remove();
  }
}
