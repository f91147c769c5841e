/*
 * Blocking operation that runs a given Runnable inside resolveHosts and then reports no error. It
 * also keeps a reference to its owning task runner. An exception thrown by the runnable propagates
 * instead of becoming a status.
 */
package prirono;

import prirono.syncexec2.BlockingOperation;
import prirono.syncexec2.StatusCodes;
import prirono.syncexec2.Status;
import prirono.syncexec2.SyncTSComponent;

public class RunnableTask extends BlockingOperation {

  RunnableTask(SslTaskRunner owner, SyncTSComponent runner, String taskName, Runnable task) {
    super(runner, taskName);
    this.owner = owner;
    this.runnable = task;
  }

  @Override
  protected Status resolveHosts() {
    runnable.run();
    return StatusCodes.NO_ERROR;
  }

  final SslTaskRunner owner;
  private final Runnable runnable;
}
