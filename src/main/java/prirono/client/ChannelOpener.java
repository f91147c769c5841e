package prirono.client;

import prirono.collect.util.MapCollection;

/**
   Opens a channel of a given type to the peer.
 */
public
interface ChannelOpener
{
  public Channel2
  openChannel(String type, MapCollection parameters);
}
