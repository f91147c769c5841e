/*
 * Drives the launch of the native client. On start it checks for an AllFilesCopied marker in the
 * client directory and shuts down with 40039 if the marker is absent. Otherwise it starts a
 * ConnectJob that picks a loopback port and runs the launcher when the job completes. The launcher
 * and the connection handler reach back through package-private accessors to attach child
 * operations, log and shut down. The acceptor stores the OSA port reported by the native side and
 * runs the completion handler. signalAndStopMT fires the registry and schedules a status change
 * after a delay.
 */
package prirono.platform.android.dalvik;

import java.io.File;

import prirono.Acceptor;
import prirono.ConnectJob;
import prirono.IpAddress2;
import prirono.Sized;
import prirono.platform.android.OctoLogMessageReceiver;
import prirono.syncexec2.Operation;
import prirono.syncexec2.Status;
import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.ShutdownState;
import prirono.syncexec2.TimedOperation;
import prirono.util.Listener;

public final class DalvikPrironoClient extends TimedOperation
  implements PrironoClientIntf
{
  /**
   * Null until onStart finds the marker file; the launcher reads it only after the job completes.
   */
  private ConnectJob connectJob;
  private final Runnable launcher=new DalvikClientLauncher(this);
  private final String clientDir;
  private final Acceptor acceptor=new DalvikAcceptor(this);
  private Runnable completionHandler;
  /**
   * Zero until the acceptor sets it.
   */
  private int osaPort;
  private NetworkStatusService networkService;
  private Listener registry;
  private OctoLogMessageReceiver logReceiver;
  String getClientDir()
  {
    return clientDir;
  }
  OctoLogMessageReceiver getLogReceiver()
  {
    return logReceiver;
  }
  void scheduleTimeout(long delay,Runnable r)
  {
    scheduleTimeoutTask(delay, r);
  }
  Runnable createStatusRunnable(Status status)
  {
    return createRunnableFor(status);
  }
  void setOsaPort(int p)
  {
    osaPort=p;
  }

  ConnectJob getConnectJob()
  {
    return connectJob;
  }
  Listener getRegistry()
  {
    return registry;
  }
  @Override
  protected boolean takeOverStatus(ShutdownState actionThread,String reason)
  { return super.takeOverStatus(actionThread, reason); }
  /**
   * Returns 0 while running, 1 when done, 2 otherwise. The running status is checked first, so a
   * running client reports 0 even if it is also done.
   */
  @Override
public int status()
  {
    return hasRunningStatus()?0:
      isDone()?1:2;
  }
  @Override
public void registerCompletionHandler(Runnable h)
  {
    addCompletion(h);
  }
  boolean storeOperation(Operation op)
  {
    return attachChild(op);
  }
  boolean attachOperation(Operation op)
  {
    return attachChild(op);
  }
  NetworkStatusService getNetworkService()
  {
    return networkService;
  }
  @Override
public void signalAndStopMT(String reason)
  { component.scheduleMT(new StopSignalTask(this, reason)); }
  public DalvikPrironoClient(SyncTSComponent component, String clientDir, 
      Runnable completionHandler, NetworkStatusService nwService, 
      OctoLogMessageReceiver logReceiver)
  { super(component); this.clientDir=clientDir; this.completionHandler=completionHandler;
    networkService=nwService;
    // Network channels add RegistryListener entries here; StopSignalTask fires it.
    registry=new Listener(true);
    this.logReceiver=logReceiver;
  }
  @Override
  protected boolean shutdownWithCode(int code)
  { return super.shutdownWithCode(code); }

  Runnable getCompletionHandler()
  { return completionHandler; }

  Acceptor getAcceptor()
  { return acceptor; }

  @Override
protected void onStart()
  {
    File cdFile=new File(clientDir);
    File allFilesCopiedFile=new File(cdFile,"AllFilesCopied");
    if(!allFilesCopiedFile.exists())
      shutdownWithCode(40039);
    else
    {
      Sized sz=ConnectJob.createPortPicker(7137, 300, 20);
      connectJob=new ConnectJob(component.getClockTimer(), IpAddress2.LOOPBACK_V4,
        sz, false, true);
      attachChild(connectJob);
      connectJob.start();
      // Added as a completion after start, so the launcher runs whether or not a port was found;
      // it checks isPortAvailable itself.
      connectJob.addCompletion(launcher);
    }
  }
  @Override
public int getOsaPort()
  {
    return osaPort;
  }
}
