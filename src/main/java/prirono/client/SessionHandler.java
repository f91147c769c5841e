package prirono.client;

import prirono.Startable;
import prirono.util.xml.XmlNode;

/**
   Base interface implemented by whatever handles the state of a
   session.
 */
public
interface SessionHandler
extends ProtocolConstants, Startable
{
  /**
   * Receives a node that the manager routed here by its id.
   */
  public void
  handle(XmlNode node);

  /**
   * Called once per SessionFlushTask run for every registered session.
   */
  public void
  tick();
}
