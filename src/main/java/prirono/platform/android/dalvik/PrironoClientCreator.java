/*
 * Builds a client on its own new SyncTSComponent named "dser", starts it as that component's
 * operation and returns it; the three-argument form passes a null log receiver.
 */
package prirono.platform.android.dalvik;

import prirono.ConfigFactory;
import prirono.platform.android.OctoLogMessageReceiver;
import prirono.syncexec2.SyncTSComponent;

public final class PrironoClientCreator
{
  public static PrironoClientIntf get(String clientDir, 
    Runnable completionHandler, NetworkStatusService nwService,
    OctoLogMessageReceiver logReceiver)
  {
    SyncTSComponent clientServerThread=
      SyncTSComponent.create(ConfigFactory.getDefault(), "dser", 128);
    DalvikPrironoClient client=
      new DalvikPrironoClient(clientServerThread, clientDir, completionHandler,
        nwService, logReceiver);
    // Returned right after startComponent, so the caller gets the client while its onStart is
    // under way or still to come.
    clientServerThread.startComponent(client);
    return client;
  }

  public static PrironoClientIntf get(String clientDir, 
    Runnable completionHandler, NetworkStatusService nwService
    )
  {
    return get(clientDir, completionHandler, nwService, 
      null);
  }
}
