/*
 * Clears the owner's active listener. If the owner's channel has an endpoint, registers the owner
 * under that endpoint in the context's datagram dispatchers. Then schedules a shutdown check.
 */
package prirono;

public class RegisterTask implements Runnable {
  final StreamListener owner;

  RegisterTask(StreamListener octoComponent) {
    owner = octoComponent;
  }

  public void run() {
    StreamListener.setActiveListener(owner, null);
    if (owner.channel.getEndpoint2() != null) {
      owner.context.datagramDispatchers.put(owner.channel.getEndpoint2(),
                                      owner);
    }
    StreamListener.scheduleShutdownCheck(owner);
  }
}
