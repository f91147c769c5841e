/*
 * Stores the OSA port on the client and then runs the client's completion handler, so the handler
 * always sees the port already set.
 */
package prirono.platform.android.dalvik;

import prirono.Acceptor;

public class DalvikAcceptor
  implements Acceptor
{
  final DalvikPrironoClient client;

  @Override
public void accept(int osaPort)
  {
    client.setOsaPort(osaPort);
    client.getCompletionHandler().run();
  }

  DalvikAcceptor(DalvikPrironoClient dalvikPrironoClient)
  { client=dalvikPrironoClient; }
  
}
