package prirono;

public class ReconnectTask implements Runnable
{
  final TimeSyncComponent owner;
  private final LongPair2 listener;

  ReconnectTask (final TimeSyncComponent x, final LongPair2 xk1)
  {
    owner = x;
    listener = xk1;
  }

  @Override
  public void run ()
  {
    final boolean r = TimeSyncComponent.getSession (owner).isDone ();
    TimeSyncComponent.setSession (owner, null);

    if (r)
    {
      // After a valid session the next run waits at least 3000 ms; otherwise the getter restarts
      // with the listener.
      TimeSyncComponent.schedule (owner, Math.max (3000, TimeSyncComponent.getDelay (owner)), TimeSyncComponent.getRunnable (owner));
      owner.timeGetter.start ();
    }
    else owner.timeGetter.start (listener);
  }
}
