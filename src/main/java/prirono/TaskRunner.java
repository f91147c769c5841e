/*
 * Runnable that delivers DirectoryLookup answers for the owner of its cache sweep task.
 */
package prirono;

public class TaskRunner implements Runnable {
  final CacheSweepTask owner;
  TaskRunner(CacheSweepTask owner) {
    this.owner = owner;
  }
  @Override
  public void run() {
    DirectoryLookup.deliverAnswersFor(CacheSweepTask.getOwner(owner));
  }
}
