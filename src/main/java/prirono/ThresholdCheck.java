package prirono;

public final class ThresholdCheck extends ThrottledTask {
  ThresholdCheck(TunnelSession n) {
    super(n, TunnelSession.getOctoComponent(n));
    outer = n;
  }

  @Override
  void prepare() {}
  @Override
  void execute() {
    // The limit counts both count and pending entries. At 5 or more the limit action fires, and
    // finish then does not resume the session.
    TunnelSession.getOctoComponent(outer).limitReached = 
        TunnelSession.getOctoComponent(outer).count +  
        TunnelSession.getOctoComponent(outer).pending.size() >= 5;
    if (TunnelSession.getOctoComponent(outer).limitReached) {
      TunnelSession.getOctoComponent(outer).limitAction.trigger();
    }
  }
  @Override
  void finish() {
    if (!TunnelSession.getOctoComponent(outer).limitReached) {
      outer.resume();
    }
  }
  final TunnelSession outer;
}
