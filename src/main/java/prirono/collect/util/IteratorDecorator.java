/*
 * Passes each call to the wrapped iterator. Elements returned by current, next and remove go
 * through decorate, an identity hook a subclass overrides, while hasNext2 and size2 pass straight
 * through.
 */
package prirono.collect.util;

public class IteratorDecorator implements BasicIterator {
  protected final BasicIterator delegate;

  public IteratorDecorator(final BasicIterator delegate) {
    this.delegate = delegate;
  }

  protected Object decorate(final Object orig){
    return orig;
  }
  public final boolean hasNext2() {
    return delegate.hasNext2();
  }

  public final int size2() {
    return delegate.size2();
  }

  public final Object current() {
    return decorate(delegate.current());
  }

  public final Object next() {
    return decorate(delegate.next());
  }

  public Object remove() {
    return decorate(delegate.remove());
  }
}
