/*
 * Handles each connection arriving on the launcher's listener. A null connection is only logged.
 * Otherwise a DalvikOperation is built from the client's component, network service, acceptor,
 * registry and log receiver, attached to the client and started.
 */
package prirono.platform.android.dalvik;

import prirono.PacketBase;
import prirono.ResultHandler;
import prirono.util.OctoBuffer;

public class DalvikConnectionHandler implements ResultHandler
{
  final DalvikClientLauncher launcher;

  @Override
public void handle(OctoBuffer msg, PacketBase connection)
  {
    if(connection == null)
    {
      DalvikClientLauncher.getClient(launcher).getLogReceiver().log("OctoClient", "Got null socket");
      return;
    }
    DalvikOperation operation = new DalvikOperation(DalvikClientLauncher.getClient(launcher).component, 
        connection, DalvikClientLauncher.getClient(launcher).getNetworkService(), 
        DalvikClientLauncher.getClient(launcher).getAcceptor(), 
        DalvikClientLauncher.getClient(launcher).getRegistry(),
        DalvikClientLauncher.getClient(launcher).getLogReceiver());
    // The operation is attached before it starts, so the client holds it from its first step.
    DalvikClientLauncher.getClient(launcher).attachOperation(operation);
    operation.start();
  }
  
  DalvikConnectionHandler(DalvikClientLauncher dalvikClientLauncher)
  { launcher=dalvikClientLauncher; }
}
