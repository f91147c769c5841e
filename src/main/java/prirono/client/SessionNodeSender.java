/*
 * Receiver that a Session gives its channel as the channel's handler. It stamps the session id on
 * each node the channel sends and forwards the node to the manager. A close node from the channel
 * is not sent; instead it shuts the session down with a local internal error, because closes are
 * sent only by CloseTask.
 */
package prirono.client;

import prirono.util.xml.XmlNode;

/**
   Used as the outbound we pass to a channel.
 */
public
class SessionNodeSender
extends Object
implements Receiver
{
  final Session session;

  /*#####################################################################
   * receive.
   *###################################################################*/

  @Override
  public void
  receive(XmlNode node)
  {
    if ("close".equals(node.getAttributeOrDefault("cmd" , null)))
      Session.delegateProblem
        (session, ProblemFactory.localInternalErrorText
         ("User should not send a close node"));
    else
    {
      // Overwrites any id the channel set, so nodes always route to this session.
      node.setAttribute ("id" , "" + Session.getId(session));
      Session.getManager(session).send(node);
    }
  }

  /*#####################################################################
   * Constructor.
   *###################################################################*/

  SessionNodeSender(Session session)
  {
    this.session = session;
  }
}
