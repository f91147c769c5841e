/*
 * Serves the "dalvik" session. On an "open" command it passes the OSA port to the acceptor and, if
 * network events are requested, registers for status changes and sends the current status at once.
 * Later changes arrive through newStatus and are scheduled as a NetworkStatusTask on the
 * component. Construction adds a RegistryListener to the given registry.
 */
package prirono.platform.android.dalvik;

import prirono.client.BaseChannel;
import prirono.client.ProtocolConstants;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.ChainedException;
import prirono.util.ConfigParser;
import prirono.util.Listener;
import prirono.util.xml.XmlNode;

public final class DalvikNetworkChannel
  extends BaseChannel
  implements NetworkEventListener,ProtocolConstants
{
  final DalvikOperation operation;

  @Override
protected void processNode(XmlNode toProcess)
    throws ChainedException
  {
    String cmd=toProcess.getAttributeOrDefault("cmd","");
    if("open".equals(cmd))
    {
      try
      {
        int osaPort=ConfigParser.readInt(toProcess, "osaport");
        operation.getAcceptor().accept(osaPort);
        // Read after accept, so a bad sendnwevents value is logged only after the acceptor has
        // already taken the port.
        operation.setSendNetworkEvents(ConfigParser.readBoolRequired(toProcess, "sendnwevents", false));
      }
      catch(ChainedException ex)
      {
        operation.getLogReceiver().log("dalviksc", "Error parsing open msg: "+toProcess);
        return;
      }
      // The listener is added and the first status is sent only when sendnwevents was true; an
      // open with sendnwevents false reports the port but sends no status.
      if(operation.isSendNetworkEvents())
      {
        operation.getNetworkService().addListener(this);
        sendNode(buildStatusNode(operation.getNetworkService().getNetworkStatus()));
      }
    }
    else
      operation.getLogReceiver().log("dalviksc", "Received unknown cmd: "+cmd);
  }
  
  protected XmlNode buildStatusNode(NetworkStatus nws)
  {
    XmlNode start=new XmlNode("e");
    start.setAttribute("cmd", "nwstatus");
    start.setAttribute("state", nws.state);
    start.setAttribute("detailedstate", nws.detailedstate);
    start.setAttribute("type", nws.type);
    start.setAttribute("subtype", nws.subtype);
    return start;
  }

  public DalvikNetworkChannel(DalvikOperation op, SyncTSComponent component, 
      Listener registry)
  {
    super(component);
    operation=op;
    registry.add(new RegistryListener(this));
  }

  @Override
public void newStatus(NetworkStatus nws)
  {
    // Status changes that arrive after shutdown are dropped.
    if(!isShutdown())
      component.scheduleMT(new NetworkStatusTask(this, nws));
  }
  
}
