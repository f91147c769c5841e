/*
 * Multiplexes many sessions over one XML stream, using each node's "id" attribute. receive routes
 * peer nodes to the handler registered for that id. An unknown id arriving with cmd "open" gets a
 * new Session through the factory, or a close carrying an unknowntype problem when no channel
 * results. openChannel creates a ProtocolSession for sessions opened from this side. All outgoing
 * nodes go through send to the Receiver given to setOutbound, which must be set before the first
 * node is sent.
 */
package prirono.client;

import prirono.Logger;
import prirono.Assert;
import prirono.collect.util.HashMap;
import prirono.collect.util.MapCollection;
import prirono.syncexec2.Operation;
import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.TimedOperation;
import prirono.util.ConfigParser;
import prirono.util.LongCounter;
import prirono.util.xml.AttributeHolder;
import prirono.util.xml.XmlElement;
import prirono.util.xml.XmlNode;

public final
class SessionManager
extends TimedOperation
implements ChannelOpener, Receiver, ProtocolConstants
{
  /*#####################################################################
   * Statics.
   *###################################################################*/

  private static final LongCounter idCounter = new LongCounter(0L);

  /*#####################################################################
   * Fields.
   *###################################################################*/

  private final HashMap sessions = new HashMap();
  /**
   * While null, every open from the peer is refused with unknowntype.
   */
  private SessionFactory factory;
  private Receiver outbound;
  /**
   * The prefix differs between the two sides, so ids created by the two sides never collide. The
   * counter is static, so ids are also unique across managers in one process.
   */
  private final String side; // m | s

  /*#####################################################################
   * Constructor.
   *###################################################################*/

  public
  SessionManager(boolean inner , SyncTSComponent component)
  {
    super(component);
    side = inner ? "m" : "s";
  }

  /*#####################################################################
   * start.
   *###################################################################*/

  public final void
  start3()
  {
    Assert.checkAssertion(isShutdown());
    component.enqueueReady(new SessionFlushTask(this));
  }

  /*#####################################################################
   * openChannel.
   *###################################################################*/

  @Override
  public final Channel2
  openChannel(String type, MapCollection parameters)
  {
    // The side prefix is followed by the next counter value, giving ids such as "m" followed by a
    // number.
    String id = side + idCounter.increment();
    ProtocolSession ps = new ProtocolSession(this , type , id);
    addSession(ps, id);
    return ps;
  }

  /*#####################################################################
   * add.
   *###################################################################*/

  private void
  addSession(SessionHandler q, String id)
  {
    // The session becomes a child this operation waits for before it is made reachable by id.
    waitForChild((Operation) q);
    sessions.put(id , q);
  }

  /*#####################################################################
   * send.
   *###################################################################*/

  public final void
  send(XmlNode node)
  {
    if (shouldLog(true , node))
      Logger.logLevel
        ( side+" send:\n"+node.toIndentedString()
          , 15
          , "xmlcon");
    outbound.receive(node);
  }

  protected
  boolean
  shouldLog(boolean outbound, XmlElement message)
  {
    return false;
  }

  /*#####################################################################
   * receive.
   *###################################################################*/

  @Override
  public final void
  receive(XmlNode node)
  {
    if (shouldLog(false , node))
      Logger.logLevel
        ( side+" received:\n"+node.toIndentedString()
          , 15
          , "xmlcon");
    // A node without an id is a protocol error that shuts down the whole manager, not just one
    // session.
    String id = ConfigParser.readStringOr((AttributeHolder) node , "id" , null);
    if (id == null)
      shutdownWith
        (ProblemFactory.localProtoError
         ("no id attribute"));
    else
    {
      SessionHandler h = (SessionHandler) sessions.get(id);
      if (h != null)
        h.handle(node);
      else
      {
        // A non-open node for an unknown id, such as a late node after unregister, is logged and
        // dropped.
        if ("open"
            . equals(node.getAttributeOrDefault
                     ( "cmd" , null)))
        {
          String type = node.getAttributeOrDefault("type" , null);
          Channel2 channel = null;
          // A missing type or a missing factory leaves channel null, and the open is then answered
          // with a close.
          if (type != null && factory != null)
          {
            HashMap m = new HashMap();
            // The factory receives the open node itself in the parameter map, under NODE_KEY.
            m.put(SessionFactory.NODE_KEY , node);
            channel = factory.openSession(type , m);
          }
          if (channel != null)
            addSession(new Session(this , id , channel , node), id);
          else
          {
            XmlNode n = new XmlNode("e")
              . setAttribute ("id" , id)
              . setAttribute ("cmd" , "close");
            // The reply reuses the peer's id, so the peer's own session for that id receives the
            // refusal.
            Problem2.attachTo(n, ProblemFactory.unknownType(type));
            send(n);
          }
        }
        else
          Logger.logLevel
            ( "Recieved xml for unknown session "
              + id
              + "; ignores it."
              , 10
              , "xmlcon");
      }
    }
  }

  /*#####################################################################
   * Modifiers.
   *###################################################################*/

  public final void
  setOutbound(Receiver pc)
  {
    this.outbound = pc;
  }

  public final void
  setFactory(SessionFactory factory)
  {
    this.factory = factory;
  }

  /*#####################################################################
   * Getters.
   *###################################################################*/

  final void
  unregister(String id)
  {
    Logger.logLevel(side+" unregisters session "+id, 15, "xmlcon");
    // Called from CloseTask, Session.handle and UnregisterTask. After removal, nodes for this id
    // are treated as unknown.
    sessions.remove(id);
  }

  static HashMap
  getSessions(SessionManager q)
  {
    return q.sessions;
  }
}
