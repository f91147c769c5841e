/*
 * Session that the peer opened, served by a local Channel2. The constructor routes the channel's
 * outgoing nodes through a SessionNodeSender, attaches the channel as a child, installs CloseTask
 * as the finalizer, and finally hands the open node to the channel. handle forwards later peer
 * nodes to the channel, rejects a second open, and on a close shuts down with the peer's problem.
 * Two flags record the two closes, and whichever of handle and CloseTask sees both set unregisters
 * the id.
 */
package prirono.client;

import prirono.Logger;
import prirono.syncexec2.Status;
import prirono.syncexec2.TimedOperation;
import prirono.util.xml.XmlNode;

/**
   The local side of a session that peer opened.
 */
public final
class Session
extends TimedOperation
implements SessionHandler
{
  /*#####################################################################
   * Fields.
   *###################################################################*/

  private SessionManager manager;
  private String id;
  /**
   * Peer's close seen; afterwards peer nodes are only logged.
   */
  private boolean closed = false;
  /**
   * Set by CloseTask after this side has sent its own close.
   */
  private boolean remoteClosed = false;
  private final Receiver outbound = new SessionNodeSender(this);
  private Channel2 channel;

  /*#####################################################################
   * Constructor.
   *###################################################################*/

  public
  Session(SessionManager manager, String id, Channel2 channel, XmlNode openNode)
  {
    super(manager.getComponent());
    this.channel = channel;
    // The handler is set before the channel sees any node, so replies to the open can already
    // reach the manager.
    channel.setHandler(outbound);
    this.id = id;
    this.manager = manager;
    attachChild(channel);
    addFinalizer(new CloseTask(this, id, manager));
    // Done last, so that the handler, the id and the finalizer are all in place when the channel
    // processes the open node.
    channel.receive(openNode);
  }

  /*#####################################################################
   * Setters.
   *###################################################################*/

  @Override
  public void
  tick()
  {
  }

  static void
  setRemoteClosed(Session q, boolean v)
  {
    q.remoteClosed = v;
  }

  /*#####################################################################
   * handle.
   *###################################################################*/

  @Override
  public void
  handle(XmlNode node)
  {
    if (closed)
      Logger.logLevel("We received a packet from remote after a was closed", 10, "xmlcon");
    else
    {
      String cmd = node.getAttributeOrDefault("cmd" , null);
      if ("close".equals(cmd))
      {
        Problem2 p = Problem2.parseOrNull(node, false);
        // A close without a problem shuts down with NONE, so the close this side sends back
        // carries no problem.
        shutdownWith(p == null ? ProblemFactory.NONE : p);
        closed = true;
        // If CloseTask already sent this side's close, this is the second close, so the entry is
        // removed here.
        if (remoteClosed)
          manager.unregister(id);
      }
      else if ("open".equals(cmd))
        shutdownWith(ProblemFactory.localProtoError("Remote send a second open packet"));
      else
        channel.receive(node);
    }
  }

  /*#####################################################################
   * Gettrs.
   *###################################################################*/

  static SessionManager
  getManager(Session q)
  {
    return q.manager;
  }

  static boolean
  isClosed(Session q)
  {
    return q.closed;
  }

  static String
  getId(Session q)
  {
    return q.id;
  }

  static boolean
  delegateProblem(Session q, Status r)
  {
    // Used by SessionNodeSender to shut the session down when its channel tries to send a close.
    return q.shutdownWith(r);
  }
}
