/*
 * Runnable that, on the operation owning the given runner, first releases the preventor that
 * operation holds on itself and then registers the listener through registerBlocking; toString
 * names the same operation.
 */
package prirono.syncexec2;

public class ShutdownTask implements Runnable {

  final SyncTaskRunner owner;
  private final Status listener;

  @Override
  public void run() {
    BlockingOperation.releasePreventor(SyncTaskRunner.getOwner(owner), SyncTaskRunner.getOwner(owner));
    BlockingOperation.registerBlocking(SyncTaskRunner.getOwner(owner), listener);
  }

  ShutdownTask(final SyncTaskRunner owner, Status listener) {
    this.owner = owner;
    this.listener = listener;
  }

  @Override
  public String toString() {
    return "Shutdown for " + SyncTaskRunner.getOwner(owner);
  }
}
