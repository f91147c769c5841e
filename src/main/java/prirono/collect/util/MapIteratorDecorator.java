/*
 * Extends the decorator to key/value iterators: decorate is fixed to identity, so keys pass
 * unchanged, while currentValue and nextValue go through decorateValue, the hook a subclass
 * overrides.
 */
package prirono.collect.util;

public class MapIteratorDecorator extends IteratorDecorator implements MMapIterator {
  protected final MMapIterator delegateMap;

  public MapIteratorDecorator(final MMapIterator delegate) {
    super(delegate);
    delegateMap=delegate;
  }

  protected final Object decorate(final Object orig) {
    return orig;
  }

  protected Object decorateValue(final Object orig) {
    return orig;
  }

  public final Object currentValue() {
    return decorateValue(delegateMap.currentValue());
  }

  public final Object nextValue() {
    return decorateValue(delegateMap.nextValue());
  }
}
