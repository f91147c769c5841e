/*
 * On its first run, unless the owner already has a children set (in that case it only adds itself
 * there), this passes the owner's stop reason to the task. If the task is still running after
 * that, it asks the owner to hold shutdown for it. A later run, once the task has shut down,
 * releases that hold.
 */
package prirono.syncexec2;

import prirono.Assert;

/**
 * Starts a task with its owner's stop reason and keeps the owner from finishing
 * until the task has completed.
 */
public final class ChildCompleter implements Runnable, Preventable {
  final ShutdownOperation owner;
  final Operation task;
  final int hash;
  boolean started;
  boolean deferred;

  @Override
  public int hashCode() {
    return hash;
  }

  @Override
  public void run() {
    if (started) {
      Assert.logAssertion(task.isShutdown());
      if (deferred) {
        owner.allowShutdown(this);
      }
    } else {
      if (ShutdownOperation.getChildren(owner) != null) {
        Assert.logAssertion(task.isShutdown());
        ShutdownOperation.getChildren(owner).addKey(this);
      } else {
        started = true;
        task.register(owner.getStopReason());
        if (!task.isShutdown()) {
          // deferred records whether addPreventor accepted this, so a later run only calls
          // allowShutdown when a hold is actually in place.
          deferred = owner.addPreventor(this);
        }
      }
    }
  }

  private ShutdownOperation getOwner() {
    return owner;
  }

  public ChildCompleter(ShutdownOperation owner, Operation task) {
    this.owner = owner;
    this.task = task;
    // Combines both identities so the hash agrees with equals, which compares task and owner by
    // reference.
    this.hash = System.identityHashCode(task) - System.identityHashCode(owner);
  }

  @Override
  public boolean equals(Object obj) {
    boolean does = false;
    if (obj instanceof ChildCompleter) {
      final ChildCompleter tmp = (ChildCompleter) obj;
      does = task == tmp.task && (getOwner() == tmp.getOwner());
    }
    return does;
  }

  @Override
  public String toString() {
    return "ChildCompleter for " + owner;
  }
}
