package prirono.stream;

public class FlushTask implements Runnable {
  final PlaySession session ;
  @Override
  public void run() {
      // The non-short-circuit | makes both clearValue calls always run, even when the first
      // reports a change.
      if (PlaySession.getBaseStreamInfo(session).clearValue() | PlaySession.getControlBaseStreamInfo(session).clearValue())
        PlaySession.checkBaseStreamInfoStatic(session);
      if (PlaySession.getSourceStreamInfo(session).clearValue() | PlaySession.getTimeInfoSource(session).clearValue()) PlaySession.checkStreamSourceStatic(session);
    } 
    FlushTask(PlaySession session) {
        this.session = session;
    }
}
