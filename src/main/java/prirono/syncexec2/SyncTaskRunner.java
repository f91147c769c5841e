package prirono.syncexec2;

import prirono.OctoThread2;

/** Thread running a blocking operation and posting its status */
public class SyncTaskRunner extends OctoThread2 {

  /** Operation run by this thread */
  final BlockingOperation owner;

  /** Execute the main procedure */
  @Override public void execute() {

    // Stays in force if resolveHosts throws something other than a RuntimeException.
    Status status = StatusCodes.SHUTDOWN_ERROR;
    try {
      status = owner.resolveHosts();
    } catch (RuntimeException faultInDeveloperCode) {
      status = StatusFactory.createStatus(40025, "Caught exception: " + faultInDeveloperCode.getMessage());
      throw faultInDeveloperCode;
    } finally {
      // The status is posted to the owner's component on every path, including a rethrown
      // exception.
      owner.component.scheduleMT(new ShutdownTask(this, status));
    }
    // The worker is cleared only when resolveHosts returns normally.
    BlockingOperation.setWorker(owner, (OctoThread2) null);

  }

  /** Construct the thread to do this operation */
  SyncTaskRunner(BlockingOperation op, String name) {
    super(name);
    owner = op;
  }

  /** The operation run by the given thread */
  static BlockingOperation getOwner(SyncTaskRunner runner) {
    return runner.owner;
  }
}
