package prirono.syncexec2;

/**
 * Reads the data pending for an operation reading HTTP headers, and hands the
 * listener back to the source when more data is needed.
 */
public class SyncLoop extends ScheduledAction {

  final OperationReadHttpHeaders owner;

  @Override
  protected void execute() {
    while (true) {
      // Repeats while a read handler exists, has something to act on and is invoked.
      if (OperationReadHttpHeaders.readHandlerOf(owner) != null && OperationReadHttpHeaders.hasEndedOf(owner) && OperationReadHttpHeaders.invokeReadHandlerOf(owner)) {
        continue;
      }
      // Stops on end of file, with no handler, or when a read of up to 32768 bytes returns 0.
      if (OperationReadHttpHeaders.eofReachedOf(owner) || OperationReadHttpHeaders.readHandlerOf(owner) == null || OperationReadHttpHeaders.readChunk(owner, 32768) == 0) {
        break;
      }
      OperationReadHttpHeaders.setPendingData(owner, true);
    }
    // The listener is only given back to the source while more input is still expected.
    if (!OperationReadHttpHeaders.eofReachedOf(owner) && OperationReadHttpHeaders.readHandlerOf(owner) != null && !OperationReadHttpHeaders.sourceOf(owner).isClosed()) {
      OperationReadHttpHeaders.sourceOf(owner).installReadHandler(OperationReadHttpHeaders.readListenerOf(owner));
    }
  }

  SyncLoop(OperationReadHttpHeaders owner, Operation target) {
    super(target);
    this.owner = owner;
  }
}
