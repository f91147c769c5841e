/*
 * Runnable installed by ProtocolSession as its finalizer. When run, it tells the peer that a
 * locally opened session has ended, but only if that session actually sent its open message. The
 * notice is an "e" node with the session id, cmd "close" and whatever problem can be recovered
 * from the session's shutdown reason.
 */
package prirono.client;

import prirono.util.xml.XmlNode;

class CloseNotifier
extends Object
implements Runnable
{
  final ProtocolSession session;
  private final String sessionId;
  private final SessionManager manager;

  /*#####################################################################
   * run.
   *###################################################################*/

  @Override
  public void
  run()
  {
    // Peer only hears about the close if an open message was sent.
    if (ProtocolSession.isOpen(session))
    {
      XmlNode n = new XmlNode ("e")
        . setAttribute ("id" , "" + sessionId)
        . setAttribute ("cmd" , "close");
      // Passing true makes fromTransport build a top-level task error when the reason holds no
      // Problem2, so a close caused by an unexpected reason still carries a problem.
      Problem2.attachTo(n, Problem2.fromTransport(session, true));
      manager.send(n);
    }
  }

  /*#####################################################################
   * Constructor.
   *###################################################################*/

  CloseNotifier(ProtocolSession channel,
                String sessionId,
                SessionManager manager)
  {
    this.session = channel;
    this.sessionId = sessionId;
    this.manager = manager;
  }
}
