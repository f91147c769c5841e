package prirono;

import prirono.collect.util.IMapIterator;
import prirono.syncexec2.SyncStatus;

public class ServerShutdownTask implements Runnable
{
  final DirserverQuery server;
  private final SyncStatus listener;

  @Override
  public void run()
  {
    // Does nothing once the server is shut down. Otherwise it sets the status and listener, closes
    // every pending query, then completes the callback if one is set.
    if (!server.isShutdown())
    {
      DirserverQuery.applyStatus(server, 40004);
      DirserverQuery.setListener(server, listener);
      IMapIterator iterator = server.pendingQueries.mapIterator();
      while (iterator.hasNext2())
      {
        ((PendingQuery) iterator.nextValue()).close();
      }
      if (DirserverQuery.getCallback(server) != null)
      {
        DirserverQuery.getCallback(server).complete();
      }
    }
  }

  ServerShutdownTask(final DirserverQuery server, final SyncStatus listener)
  {
    this.server = server;
    this.listener = listener;
  }
}
