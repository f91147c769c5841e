/*
 * Holds stream information and, when run, passes it to the play session's pull session through
 * notifyStreamInfo. The offset goes in as the live time and autoStart as the can-play-live flag.
 */
package prirono.stream;

import prirono.Logger;

public class DelayedUrlTask implements Runnable {
  final PlaySession session;
  private final String url;
  private final long duration;
  private final long offset;
  private final boolean autoStart;
  DelayedUrlTask(PlaySession session, String url, long duration, long offset, boolean autoStart) {
      this.session = session;
      this.url = url;
      this.duration = duration;
      this.offset = offset;
      this.autoStart = autoStart;
  }
  @Override
  public void run() {
      Logger.logLevel( "Releasing delayed url.", 15 , session.describe());    
      // The pull session is looked up when the task runs, not when it is built.
      PlaySession.getPullSession(session).notifyStreamInfo(url, duration, offset,autoStart);
    }
  
}
