/*
 * Runnable that runs its action at most once, and only after the gate reports closed. It then
 * removes itself from the gate's subscriptions.
 */
package prirono;

import prirono.syncexec2.Action;

public class OnceTask implements Runnable {
  private final Action task;
  final StateManager gate;
  boolean done;

  OnceTask(final StateManager theGate, final Action cb) {
    this.gate = theGate;
    this.task = cb;
    this.done = false;
  }

  //-------------------------------------------------------

  @Override
  public void run() {
    if (!this.done && this.gate.isClosed()) {
      this.done = true;
      this.task.run();
      this.gate.subscriptions.remove(this);
    }
  }
}
