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
      // Repeats while a read handler exists and both f and g hold.
      if (OperationReadHttpHeaders.getReadHandler(owner) != null && OperationReadHttpHeaders.f(owner) && OperationReadHttpHeaders.g(owner)) {
        continue;
      }
      // Stops on end of file, with no handler, or when a read of up to 32768 bytes returns 0.
      if (OperationReadHttpHeaders.hasEof(owner) || OperationReadHttpHeaders.getReadHandler(owner) == null || OperationReadHttpHeaders.readFromSourceStatic(owner, 32768) == 0) {
        break;
      }
      OperationReadHttpHeaders.setHasPendingData(owner, true);
    }
    // The listener is only given back to the source while more input is still expected.
    if (!OperationReadHttpHeaders.hasEof(owner) && OperationReadHttpHeaders.getReadHandler(owner) != null && !OperationReadHttpHeaders.getSource(owner).k()) {
      OperationReadHttpHeaders.getSource(owner).a(OperationReadHttpHeaders.getListener(owner));
    }
  }

  SyncLoop(OperationReadHttpHeaders owner, Operation target) {
    super(target);
    this.owner = owner;
  }
}
