/*
 * Action that registers the target's current stop reason with one child registry. Equality and
 * hash go by the child's identity only, so two stoppers for the same child are equal whatever
 * their target.
 */
package prirono.syncexec2;

import prirono.Assert;

/**
 * Passes the target's stop reason on to the child.
 */
public final class ChildStopper implements Action {

  final StatusComponent target;
  final ShutdownRegistry child;

  @Override
  public void run() {
    child.register(target.getStopReason());
  }

  @Override
  public String toString() {
    return "ChildStopperEq of " + child;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof ChildStopper && ((ChildStopper) obj).child == child;
  }

  ChildStopper(StatusComponent target, ShutdownRegistry child) {
    this.target = target;
    Assert.requireNonNull(child);
    this.child = child;
  }

  @Override
  public int hashCode() {
    return System.identityHashCode(child);
  }
}
