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
      // After a valid session its snapshot state is ready and the next run waits at least 3000 ms;
      // otherwise the state manager requeues its listener, which starts a new session.
      TimeSyncComponent.schedule (owner, Math.max (3000, TimeSyncComponent.getDelay (owner)), TimeSyncComponent.getRunnable (owner));
      owner.stateManager.markReady (listener);
    }
    else owner.stateManager.resume (prirono.syncexec2.StatusCodes.CONNECT_FAILED, LongPair2.ZERO_PAIR);
  }
}
