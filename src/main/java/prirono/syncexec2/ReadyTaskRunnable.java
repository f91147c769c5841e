package prirono.syncexec2;

import prirono.HttpAddress;
import prirono.AddressSequence;

/** Task turning a finished lookup into the address list of the operation */
public class ReadyTaskRunnable implements Runnable {

  /** Invoked lookup operation */
  final HttpRequestOperation task;

  /** Context used to resolve hosts */
  private final DnsLookup context;

  /** Logic of this runnable */
  @Override
  public void run() {
    // Nothing happens once the operation is shut down.
    if (task.isShutdown())
      return;

    if (context.isDone()) {
      // On success, the result count is the size of the resolved address list. On failure, the
      // operation fails with 40017.
      HttpAddress[] results = HttpAddress.fromLookup(context, HttpRequestOperation.registryOf(task));
      task.addresses = AddressSequence.fromArray(results);
      task.startAttempts(task.addresses.size());
    } else
      HttpRequestOperation.finishWithCode(task, 40017);
  }

  ReadyTaskRunnable(HttpRequestOperation myTask, DnsLookup lookup) {
    task = myTask;
    context = lookup;
  }
}
