package prirono.util;

import prirono.ConnectionEndpoint;
import prirono.Stoppable;

public class UnsetReadableTask implements Runnable { 
  private final ConnectionEndpoint target;

  private final Stoppable readable;

  UnsetReadableTask(ConnectionEndpoint target, Stoppable readable) {
    this.target = target;
    this.readable = readable;
  }

  @Override
  public void run() {
    target.setReadListener(readable);
  }

  @Override
  public String toString() {
    return "arUnsetReadable of " + this.readable + " from " + this.target;
  }
}
