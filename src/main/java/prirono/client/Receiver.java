package prirono.client;

import prirono.util.xml.XmlNode;

/**
   Takes xml nodes, one at a time.
 */
public
interface Receiver
{
  public void
  receive(XmlNode node);
}
