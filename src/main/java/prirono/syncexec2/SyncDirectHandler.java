package prirono.syncexec2;

/**
 * Shutdown handler that takes statuses directly as shutdown tasks
 */
public class SyncDirectHandler extends SyncShutdownHandler implements StatusSink {

  /** Hand the status over as a shutdown task */
  @Override
  public final boolean deliverStatus(Status status) {
    // Returns false once this has already shut down.
    return super.shutdownWith(status);
  }
}
