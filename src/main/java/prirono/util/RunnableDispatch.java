package prirono.util;

import prirono.syncexec2.Operation;

public class RunnableDispatch implements Runnable {

  private final Operation executor;
  private final Runnable task;


  RunnableDispatch (Operation executor, Runnable task) {
    this.executor = executor;
    this.task = task;
  }


  @Override
  public void run () {
    // Running this only withdraws the task from the operation. It does not run the task.
    executor.withdrawTask (task);
  }

}
