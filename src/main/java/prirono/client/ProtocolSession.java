/*
 * Session that this side opens toward the peer, acting as the user's channel. Nodes from the local
 * user reach processNode, which requires "open" to come first and only once, stamps the type and
 * id, and forwards them to the manager. Nodes from the peer arrive through handle, which requires
 * the peer's "isopen" to come exactly once, processes the peer's close, and passes everything else
 * to the user through sendNode. After sending open, the session registers itself through
 * addPreventor and releases that with allowShutdown once it is closed, either by the peer's close
 * or by tick.
 */
package prirono.client;

import prirono.Assert;
import prirono.Logger;
import prirono.util.ChainedException;
import prirono.util.xml.XmlNode;

/**
   The local side of a session that this side opens towards peer.
 */
public final
class ProtocolSession
extends BaseChannel
implements SessionHandler
{
  /*#####################################################################
   * Fields.
   *###################################################################*/

  private boolean open = false;
  /**
   * Set once, either by the peer's close or by tick. From then on, peer nodes are only logged.
   */
  private boolean closed = false;
  /**
   * Set when the peer's isopen node arrives. Any other command before it, or a second isopen,
   * shuts the session down.
   */
  private boolean openSent = false;
  private SessionManager manager;
  private String id;
  private String type;

  /*#####################################################################
   * Constructor.
   *###################################################################*/

  public
  ProtocolSession(SessionManager manager, String type, String id)
  {
    super(manager.getComponent());
    this.manager = manager;
    this.id = id;
    this.type = type;
    // The finalizer notifies the peer when this side ends the session. The completion removes the
    // id from the manager.
    addFinalizer(new CloseNotifier(this, id, manager));
    addCompletion(new UnregisterTask(this, manager, id));
  }

  /*#####################################################################
   * tick.
   *###################################################################*/

  @Override public void
  tick()
  {
    Assert.checkAssertion(isShutdown());
    // An opened session that is not yet closed is closed here.
    if (open && !closed)
    {
      // Marking closed before allowShutdown means a later close from the peer is only logged and
      // cannot release the preventor a second time.
      closed = true;
      allowShutdown(this);
    }
  }

  /*#####################################################################
   * processNode.
   *###################################################################*/

  @Override
  protected
  void
  processNode(XmlNode node)
  throws ChainedException
  {
    String cmd = node.getAttributeOrDefault("cmd" , null);
    // The user may not close through a node; closing happens through shutdown, and CloseNotifier
    // then sends the close.
    if ("close".equals(cmd))
      throw new ChainedException(node, "User should not send close messages");
    boolean neo = "open".equals(cmd);
    // Before open, "data" gives neo false == open false and is rejected. After open, a second
    // "open" gives true == true and is rejected. A null or status-prefixed cmd passes either way.
    if (cmd != null && !cmd.startsWith("status") && neo == open)
      throw new ChainedException
        ( node
          , "An open message must be sent as the first message only; we were about to send an unexpected " + cmd
          + " message to peer");
    if (neo)
    {
      node.setAttribute("type" , type);
      open = true;
      // Registered only when open is sent, which is why the close paths call allowShutdown only if
      // open is set.
      Assert.verify(addPreventor(this));
    }
    // Every outgoing node gets this session's id, which the peer's manager uses for routing.
    node.setAttribute("id" , "" + id);
    manager.send(node);
  }

  /*#####################################################################
   * Setters.
   *###################################################################*/

  @Override
  public void
  handle(XmlNode node)
  {
    if (closed)
      Logger.logLevel
        ( "We received a packet from remote after a"
          + " close"
          , 10
          , "xmlcon");
    else
    {
      // Nodes from the peer: a close ends the session, and any other node goes through the isopen
      // check to the user.
      String cmd = node.getAttributeOrDefault("cmd" , null);
      if ("close".equals(cmd))
      {
        closed = true;
        if (!isShutdown())
          shutdownWith(Problem2.parseOrNull(node , true));
        // A session that never sent open never registered as a preventor, so there is nothing to
        // release.
        if (open)
          allowShutdown(this);
      }
      else
      {
        // Treat the open/isopen bit.
        if (cmd == null ||
            cmd.startsWith("status"))
        {}
        else
          if ("isopen".equals(cmd) == openSent)
          {
            // Reached when "isopen".equals(cmd) == openSent: a non-isopen command before isopen
            // (false == false), or a repeated isopen (true == true). Null and status commands skip
            // this check.
            shutdownWith
              ( ProblemFactory.localProtoError("We expect to receive an isopen message exacly once;"+
                                               " we received unexpected message " + cmd + " from peer"));
            return;
          }
          else
            openSent = true;
        // Forwarded to the user only while not shut down, through BaseChannel.sendNode.
        sendNode(node);
      }
    }
  }

  /*#####################################################################
   * Oth.
   *###################################################################*/

  static boolean
  isOpen(ProtocolSession u)
  {
    // Lets CloseNotifier send a close only for sessions that sent open.
    return u.open;
  }

  @Override
  public String
  toString()
  {
    return id;
  }
}
