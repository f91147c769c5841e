/*
 * Action that asks its ActionRegistry to unregister the wrapped action; toString names both for
 * diagnostics.
 */
package prirono.util;

import prirono.syncexec2.Action;

public class UnregisterTask implements Action {

  final ActionRegistry owner;
  private final Action task;

  UnregisterTask(final ActionRegistry owner, final Action task) {
    this.owner = owner;
    this.task = task;
  }

  @Override
  public void run() {
    owner.unregister(task);
  }

  @Override
  public String toString() {
    return "arUnregister of " + task + " in " + owner;
  }
}
