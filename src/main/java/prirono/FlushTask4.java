/*
 * A Runnable that asks its owner whether it wants more and passes the answer to shouldContinue.
 */
package prirono;

public class FlushTask4
    implements Runnable {

  final PooledConnector owner;

  @Override
  public void run() { owner.shouldContinue (PooledConnector.wantMore (owner)); }

  FlushTask4(final PooledConnector f) { owner = f; }
}
