/*
 * Runs once the examiner's result is ready, unless the target counter is already shut down. An
 * invalid result becomes the target's setter value directly; a valid one starts a child
 * examination from that result's time, which is added to and linked into the target.
 */
package prirono;

import prirono.syncexec2.SyncTSComponent;

public class ProbeTask implements Runnable {
  final ProxyExaminer4 source;
  private final StreamCounter target;
  private final LongPair2 initialTime;
  private final LongPair2 deadline;
  private final SyncTSComponent component;
  @Override
  public void run() {
    if (target.isShutdown())
      return;
    final ConnectResult time = source.getResult();
    if (!time.valid)
      StreamCounter.setSetter(target, new LongPair2(0, time.time));
    else {
      // A valid result time at or before initialTime.second is reported through an assertion
      // carrying both values.
      if (time.time <= initialTime.second)
        Assert.checkAssertionWithMessage(false, "ps:" + time + "\nt0:" + initialTime);
      final StreamCounter counter = source.examine(component, deadline, new LongPair2(0, time.time));
      target.addChildTask(counter);
      StreamCounter.linkSetter(target, counter);
    }
  }
  ProbeTask(final ProxyExaminer4 source, final StreamCounter target, LongPair2 initialTime, SyncTSComponent component, LongPair2 deadline) {
    this.source = source;
    this.target = target;
    this.initialTime = initialTime;
    this.component = component;
    this.deadline = deadline;
  }
}
