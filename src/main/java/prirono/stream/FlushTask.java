package prirono.stream;

public class FlushTask implements Runnable {
  final PlaySession session ;
  @Override
  public void run() {
      // The non-short-circuit | makes both pollChanged calls always run, even when the first
      // reports a change.
      if (PlaySession.getBaseStreamInfo(session).pollChanged() | PlaySession.getControlBaseStreamInfo(session).pollChanged())
        PlaySession.checkBaseStreamInfoStatic(session);
      if (PlaySession.getSourceStreamInfo(session).pollChanged() | PlaySession.getTimeInfoSource(session).pollChanged()) PlaySession.checkStreamSourceStatic(session);
    } 
    FlushTask(PlaySession session) {
        this.session = session;
    }
}
