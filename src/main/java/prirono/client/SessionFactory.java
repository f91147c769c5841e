package prirono.client;

import prirono.collect.util.MapCollection;

/**
   Makes the local channel for a session that the peer opens.
 */
public
interface SessionFactory
{
  /**
   * The key under which the peer's open node is passed in the parameters.
   */
  public static final String NODE_KEY = "node";

  public Channel2
  openSession(String type, MapCollection parameters);
}
