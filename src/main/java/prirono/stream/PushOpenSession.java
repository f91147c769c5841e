/*
 * Opens a push stream for a PushSession2. On start it takes over all of the connection's input and
 * sends an "open" message of type push, built from the parent's URLs and optional ingest, password
 * and local-put values. It then waits for "isopen", which finishes it. Status updates that arrive
 * meanwhile go to the parent, and other commands are logged. The receiver task returned by
 * registerReceiver is added as its completion.
 */
package prirono.stream;

import prirono.Logger;
import prirono.client.ProtocolConstants;
import prirono.client.Receiver;
import prirono.syncexec2.TimedOperation;
import prirono.util.xml.XmlNode;

public final class PushOpenSession extends TimedOperation implements Receiver, ProtocolConstants {
  private final String logTag;
  /**
   * Its logTag must be set before this object is built, since the constructor derives this
   * object's tag from it.
   */
  private PushSession2 parent;

  public PushOpenSession(final PushSession2 parent) {
    super(parent.component);
    this.parent = parent;
    logTag = parent.logTag + "-opn";
  }

  @Override
  public void receive(final XmlNode node) {
    // After shutdown, input that still arrives is ignored.
    if (!this.isShutdown()) {
      final String cmd = node.getAttributeOrDefault("cmd", "");
      if (cmd.equals("isopen")) {
        Logger.logLevel( "Push session is open." , 15, logTag);
        this.shutdownWithCode(40001);
      } else if (!parent.handleStatusUpdate(node)) {
        Logger.logLevel(parent + "got cmd " + cmd + " while waiting for isopen", 15, this.logTag);
      }
    }
  }

  @Override
  protected void onStart() {
    // Taking all input means the parent's receive and its receiver set are bypassed while the open
    // is pending.
    addCompletion(parent.registerReceiver(this, true));
    final XmlNode openMsg = new XmlNode("e");
    openMsg.setAttribute("cmd", "open");
    openMsg.setAttribute("type", "push");
    openMsg.setAttribute("unexpandedoctolink", this.parent.unexpandedUrl);
    openMsg.setAttribute("url", this.parent.url);
    // The ingest child is added only for a non-null, non-empty map, and it carries the map's
    // entries as attributes.
    if (this.parent.ingestParams != null && !parent.ingestParams.isEmpty()) {
      XmlNode ingest = new XmlNode("ingest");
      ingest.putAttributes(this.parent.ingestParams);
      openMsg.addChild(ingest);
    }
    // An empty password is left out, just like a null one.
    if ((parent.password != null) && (parent.password.length() != 0))
      openMsg.setAttribute("ppsw", parent.password);
    
    // localPut is sent under two attribute names, localput and pm.embed.
    if (parent.localPut != null) {
      openMsg.setAttribute("localput", parent.localPut);
      openMsg.setAttribute("pm.embed", parent.localPut);
    }
    // sendWithId also adds the session's URL parameters to the open message.
    parent.sendWithId(openMsg);
  }
}
