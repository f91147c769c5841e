/*
 * Runs when the client's port-picking connect job completes. If no port could be bound, it hands
 * the connect job's status to the client and logs the failure. Otherwise it puts a
 * DalvikConnectionHandler on the listening connection and starts the native PrironoClient process
 * in the client directory, passing it the port. The listener and the child process are both
 * attached to the client as child operations.
 */
package prirono.platform.android.dalvik;

import java.io.File;
import java.io.IOException;

import prirono.ListenerHandler;
import prirono.util.ChildProcess;

public class DalvikClientLauncher implements Runnable
{
  final DalvikPrironoClient client;

  @Override
public void run()
  {
    if(!client.isShutdown())
    {
      if(!client.getConnectJob().isPortAvailable())
      {
        client.takeOverStatus(client.getConnectJob(), 
          "Dalvik XML port binder");
        client.getLogReceiver().log("OctoClient", "Couldn't find a port to bind to");
      }
      else
      {
        ListenerHandler lh=client.getConnectJob().getConnection();
        lh.setListener(new DalvikConnectionHandler(this));
        client.storeOperation(lh);
        String cmd[] = new String[]{
            "./PrironoClient", "-dalvikport:"+client.getConnectJob().getPort()
        };
        Process createdProcess;
        try
        {
          createdProcess=Runtime.getRuntime().exec(cmd, null, new File(client.getClientDir()));
        }
        catch(IOException ex)
        {
          // On a failed start the client shuts down with code 40029, and the method returns before
          // any ChildProcess is created.
          client.shutdownWithCode(40029);
          client.getLogReceiver().log("OctoClient", "Error starting prirono client: "+ex.getMessage());
          return;
        }
        ChildProcess cp=new ChildProcess(client.component, createdProcess, 1000*15, 2000);
        client.storeOperation(cp);
      }
    }
  }
  
  DalvikClientLauncher(DalvikPrironoClient client_)
  { client=client_; }

  /**
   * Static accessor that DalvikConnectionHandler uses to reach the client through its launcher.
   */
  static DalvikPrironoClient getClient(DalvikClientLauncher dalvikClientLauncher)
  { return dalvikClientLauncher.client; }
}
