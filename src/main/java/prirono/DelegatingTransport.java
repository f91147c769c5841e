/*
 * Channel that forwards read and write handler installation and removal, and the closed check, to
 * the socket a subclass returns from delegate(). Those overrides are final, so subclasses only
 * choose the socket. A status transform first shuts that socket down.
 */
package prirono;

import prirono.syncexec2.SyncTSComponent;

public abstract
class DelegatingTransport extends AbstractChannel {
  @Override
  public final void installReadHandler(Stoppable listener) {
    delegate().installReadHandler(listener);
  }

  @Override
  public final void removeReadHandler(Stoppable listener) {
    delegate().removeReadHandler(listener);
  }

  @Override
  public final boolean isClosed() {
    return delegate().isClosed();
  }

  @Override
  protected final Object transformStatus(int code, Object detail) {
    // Runs for every status code, before the superclass builds the result.
    delegate().shutdown();
    return super.transformStatus(code, detail);
  }

  public DelegatingTransport(SyncTSComponent runner) {
    super(runner);
  }

  @Override
  public final void installWriteHandler(Callback2 handler) {
    delegate().installWriteHandler(handler);
  }

  @Override
  public final void removeWriteHandler(Callback2 handler) {
    delegate().removeWriteHandler(handler);
  }

  /**
   * Each forwarding method calls this again; nothing here caches the result.
   */
  protected abstract SelectableSocket delegate();
}
