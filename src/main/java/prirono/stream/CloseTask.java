/*
 * Runnable form of a user close request: it first attaches the optional onClosed callback to the
 * session's core as a completion, then registers a user-stop status on that core, so the callback
 * is attached before the stop is applied.
 */
package prirono.stream;

import prirono.Logger;
import prirono.client.ProblemFactory;
import prirono.syncexec2.SyncStatus;

public class CloseTask implements Runnable {
  final StreamSuperClass session;
  private final Runnable onClosed;

  @Override
  public void run() {
      Logger.logLevel( "User called close. ", 15,"stmsupw");
      if (onClosed != null) session.getCore().addCompletion(onClosed);
      session.getCore().register(SyncStatus.of(ProblemFactory.userStop()));
    }
    CloseTask(StreamSuperClass session, Runnable onClosed) {
        this.session = session;
        this.onClosed = onClosed;
    }
}
