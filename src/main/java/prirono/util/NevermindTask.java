/*
 * Runnable that, when run, reports to its result handler a status built from a shutdown request
 * and that request's reason.
 */
package prirono.util;

import prirono.syncexec2.ResultHandler;
import prirono.syncexec2.ShutdownEndpoint;
import prirono.syncexec2.SyncStatus;

public class NevermindTask implements Runnable {

  private final ResultHandler sink;
  private final ShutdownEndpoint request;


  NevermindTask (ResultHandler sink, ShutdownEndpoint request) {
    this.sink = sink;
    this.request = request;
  }


  @Override
  public void run () {
    // The reason is read when run executes, not at construction.
    sink.onResult (SyncStatus.causedBy (request, request.getReason ()));
  }


  @Override
  public String toString () {
    return "arNevermind on " + sink;
  }
}
