/*
 * Decrements the examiner's retry delay by one per run and, when it reaches exactly zero, calls
 * isSaturatedFor with code 40001.
 */
package prirono;

public class PendingCounterTask implements Runnable {
  final TcpProxyExaminer owner;
  @Override
  public void run() {
    final int val = TcpProxyExaminer.getRetryDelay(owner) - 1;
    TcpProxyExaminer.setRetryDelay(owner, val);
    if (val == 0)
      TcpProxyExaminer.isSaturatedFor(owner, 40001);
  }
  PendingCounterTask(TcpProxyExaminer owner) {
    this.owner = owner;
  }
}
