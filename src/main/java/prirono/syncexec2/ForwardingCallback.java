/*
 * Passes each accepted value to the owning session's handler when one is set. Whether or not a
 * handler exists, it then schedules the session's restart runnable with a delay of 10000.
 */
package prirono.syncexec2;

import prirono.Acceptor;

public class ForwardingCallback
  implements Acceptor
{
  final SessionComponent owner;

  ForwardingCallback(SessionComponent sessionComponent)
  {

    owner = sessionComponent;
  }

  @Override
  public void accept(int smiParam)
  {
    if (SessionComponent.handlerOf(owner) != null)
    {
      SessionComponent.handlerOf(owner).accept(smiParam);
    }
    owner.scheduleRunnable(10000L, SessionComponent.restartOf(owner));
  }
}
