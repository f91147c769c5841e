/*
 * Implements every ShutdownState query by forwarding it to whatever getDelegate returns, and calls
 * getDelegate again on each query, so a subclass can change the delegate between calls. All the
 * query methods are final, so a subclass can only choose the delegate.
 */
package prirono.syncexec2;

public abstract class DelegatingStatus implements ShutdownState
{
  protected abstract ShutdownState getDelegate();

  @Override
  public final int getStatusCode()
  {
    return getDelegate().getStatusCode();
  }

  @Override
  public final boolean isDone()
  {
    return getDelegate().isDone();
  }

  @Override
  public final Object getReason()
  {
    return getDelegate().getReason();
  }

  @Override
  public final String getStatusName()
  {
    return getDelegate().getStatusName();
  }

  @Override
  public final boolean hasRunningStatus()
  {
    return getDelegate().hasRunningStatus();
  }

  @Override
  public final boolean isShutdown()
  {
    return getDelegate().isShutdown();
  }
}
