/*
 * Throttled check of a TunnelSession's backlog. execute sets limitReached when pending plus queued
 * items reach 5 (for example 3 pending and 2 queued) and signals wakeup; finish resumes the
 * session only if the limit is not reached.
 */
package prirono;

public final class ThresholdCheck extends ThrottledTask {
  ThresholdCheck(TunnelSession n) {
    super(n, TunnelSession.sessionOf(n));
    outer = n;
  }

  @Override
  void prepare() {}
  @Override
  void execute() {
    TunnelSession.sessionOf(outer).limitReached = 
        ((ListenerBase) TunnelSession.sessionOf(outer)).pending +  
        TunnelSession.sessionOf(outer).queue.size() >= 5;
    if (TunnelSession.sessionOf(outer).limitReached) {
      TunnelSession.sessionOf(outer).wakeup.signal();
    }
  }
  @Override
  void finish() {
    if (!TunnelSession.sessionOf(outer).limitReached) {
      outer.resume();
    }
  }
  final TunnelSession outer;
}
