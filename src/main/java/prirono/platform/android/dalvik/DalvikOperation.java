/*
 * Runs one accepted connection. It holds the packet together with the services its channels need.
 * On start it builds a SessionManager and a SocketConnection over the packet, links each to the
 * other and starts both. The session start is deferred through the packet's runOrDefer, and
 * sessions are opened by a DalvikSessionFactory. The network channel sets sendNetworkEvents when
 * it reads an open command.
 */
package prirono.platform.android.dalvik;

import prirono.Acceptor;
import prirono.PacketBase;
import prirono.client.SessionManager;
import prirono.client.SocketConnection;
import prirono.platform.android.OctoLogMessageReceiver;
import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.TimedOperation;
import prirono.util.Listener;
import prirono.util.OctoBuffer;

public final class DalvikOperation extends TimedOperation implements OsaConnection
{
  private PacketBase packet;
  private Listener registry;
  private OctoLogMessageReceiver logReceiver;
  private boolean sendNetworkEvents=false;
  private NetworkStatusService networkService;
  private Acceptor acceptor;

  public DalvikOperation(SyncTSComponent component, PacketBase connection,
      NetworkStatusService nwService, Acceptor acceptor, Listener registry,
      OctoLogMessageReceiver logReceiver)
  {
    super(component);
    networkService=nwService;
    this.acceptor=acceptor;
    packet=connection;
    this.registry=registry;
    this.logReceiver=logReceiver;
    dependOn(packet);
  }
  
  boolean isSendNetworkEvents()
  { return sendNetworkEvents; }
  
  Acceptor getAcceptor()
  { return acceptor; }
  
  Listener getRegistry()
  { return registry; }

  OctoLogMessageReceiver getLogReceiver()
  { return logReceiver; }
  
  NetworkStatusService getNetworkService()
  { return networkService; }

  void setSendNetworkEvents(boolean b)
  { sendNetworkEvents=b; }
  
  @Override
public void onStart()
  {
    SessionManager sm = new SessionManager(false, component);
    attachChild(sm);
    SocketConnection sc=new SocketConnection(component, new OctoBuffer(), packet, "dalviksc");
    attachChild(sc);
    // The two are linked both ways before either starts: the manager sends through the connection,
    // and the connection hands what it receives to the manager.
    sm.setOutbound(sc);
    sc.setHandler(sm);
    sm.start();
    sc.start();
    packet.runOrDefer(new SessionStarter(this,sm));
    sm.setFactory(new DalvikSessionFactory(this));
  }
}
