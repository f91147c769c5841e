/*
 * Runnable installed by Session as its finalizer. When run, it sends the peer a close node for a
 * session the peer opened, then records that this side has closed. The session is removed from the
 * manager only once the peer's own close has also been seen.
 */
package prirono.client;

import prirono.util.xml.XmlNode;

class CloseTask
extends Object
implements Runnable
{
  final Session session;
  private final String sessionId;
  private final SessionManager manager;

  /*#####################################################################
   * run().
   *###################################################################*/

  @Override
  public void
  run()
  {
    XmlNode n = new XmlNode ("e")
      . setAttribute ("id" , "" + sessionId)
      . setAttribute ("cmd" , "close");
    // While the manager is still running, a reason that is not a Problem2 becomes a top-level task
    // error. After the manager has shut down, such reasons attach nothing.
    Problem2.attachTo(n, Problem2.fromTransport(session, !manager.isShutdown()));
    manager.send(n);
    Session.setRemoteClosed(session , true);
    // Unregistering needs both closes. Whichever of this task and Session.handle sees the second
    // close removes the entry.
    if (Session.isClosed(session))
      manager.unregister(sessionId);
  }

  /*#####################################################################
   * Constructor.
   *###################################################################*/

  CloseTask(Session session, String sessionId, SessionManager manager)
  {
    this.session = session;
    this.sessionId = sessionId;
    this.manager = manager;
  }
}
