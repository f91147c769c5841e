/*
 * Shuts a directory server query down: records status 40004 with the listener as detail, closes
 * every pending client element and cancels the current query.
 */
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
    // The guard makes a repeat run on an already shut-down server do nothing.
    if (!server.isShutdown())
    {
      DirserverQuery.setStatus(server, 40004);
      DirserverQuery.setStatusDetail(server, listener);
      IMapIterator iterator = server.pendingQueries.mapIterator();
      while (iterator.hasNext2())
      {
        ((DirClientElement) iterator.nextValue()).close();
      }
      if (DirserverQuery.getQuery(server) != null)
      {
        DirserverQuery.getQuery(server).cancel();
      }
    }
  }

  ServerShutdownTask(final DirserverQuery server, final SyncStatus listener)
  {
    this.server = server;
    this.listener = listener;
  }
}
