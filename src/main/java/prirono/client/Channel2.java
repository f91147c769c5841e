package prirono.client;

import prirono.Startable;
import prirono.syncexec2.Operation;
import prirono.util.xml.XmlNode;

/**
   A channel that exchanges xml nodes with a peer.
 */
public
interface Channel2
extends Startable, Operation, Receiver, ProtocolConstants
{
  /**
   * The sink into which the channel sends its outgoing nodes.
   */
  public void
  setHandler(Receiver handler);

  /**
   * Takes a node arriving from the peer for this channel.
   */
  @Override
  public void
  receive(XmlNode node);
}
