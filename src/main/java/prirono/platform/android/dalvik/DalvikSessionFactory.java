/*
 * Chooses the channel for each session the client opens. "dalvik" gets a DalvikNetworkChannel on
 * the operation's component and registry. Any other protocol is logged and gets a
 * DalvikErrorChannel that shuts itself down. A channel is returned in every case.
 */
package prirono.platform.android.dalvik;

import prirono.client.BaseChannel;
import prirono.client.Channel2;
import prirono.client.SessionFactory;
import prirono.collect.util.MapCollection;

public class DalvikSessionFactory
  implements SessionFactory
{
  final DalvikOperation operation;
  
  @Override
public Channel2 openSession(String protocol, MapCollection creq)
  {
    BaseChannel na = null;
    if(protocol.equals("dalvik"))
      na = new DalvikNetworkChannel(operation, operation.component, 
        operation.getRegistry());
    else
    {
      operation.getLogReceiver().log("dalviksc", "Client is trying to open unknown session type: "+protocol);
      na = new DalvikErrorChannel(operation, operation.component);
    }
    return na;
  }
  
  DalvikSessionFactory(DalvikOperation operation_)
  {
    operation=operation_;
  }
}
