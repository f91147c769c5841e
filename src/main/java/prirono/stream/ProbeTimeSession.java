/*
 * Sends a probetime request for one pid and transaction id through the parent PlaySession, then
 * waits for a timeinfo reply carrying the same tid. setPid must be called before start; otherwise
 * onStart shuts the operation down with a local internal error. handleTimeInfo must be given
 * inbound nodes: on a match it claims the node, shuts down, and hands the parsed live or on-demand
 * TimeInfo to the listener.
 */
package prirono.stream;

import prirono.Logger;
import prirono.client.ProblemFactory;
import prirono.client.ProtocolConstants;
import prirono.osa2.listeners.TimeInfoListener;
import prirono.syncexec2.TimedOperation;
import prirono.util.ConfigParser;
import prirono.util.xml.XmlElement;
import prirono.util.xml.XmlNode;

public final class ProbeTimeSession extends TimedOperation implements ProtocolConstants {
  private PlaySession parent;
  private TimeInfoListener listener;
  private String transactionId;
  public boolean logEnabled;
  private String pid;
  
  protected static TimeInfo createTimeInfo(final XmlNode node) {
    // A missing wallclock attribute becomes -1.
    final long wallClock = ConfigParser.readLongWithDefault(node, "wallclock", -1L);
    final XmlElement vod = node.childOrDefault("VOD", (XmlElement) null);
    // A VOD child selects on-demand info built from that child; without one, live info is built
    // from the whole node.
    if (vod == null)
      return new TimeInfoLive(wallClock, node);
    else
      return new TimeInfoOnDemand(wallClock, vod);
  }

  private String idSuffix() {
    return parent.describe()+"-ti";
  }

  public ProbeTimeSession(PlaySession parent, String transactionId,
      TimeInfoListener listener) {
    super(parent.component);
    pid = null;
    logEnabled = false;
    this.parent = parent;
    this.transactionId = transactionId;
    this.listener = listener;
  }

  public boolean handleTimeInfo(final XmlNode node) {
    boolean handled = false;
    // Once shut down, later nodes, including a repeated reply with the same tid, are ignored and
    // return false.
    if (!this.isShutdown())
      if (node.getAttributeOrDefault("cmd", "").equals("timeinfo")
          && node.getAttributeOrDefault("tid", "").equals(transactionId)) {
        // Marks the node so AbstractSession.receive stops offering it to further receivers.
        node.setAttribute("hasBeenHandled", "true");
        final TimeInfo timeInfo = ProbeTimeSession.createTimeInfo(node);
        Logger.logLevel( "Got " + timeInfo, 15, idSuffix());
        // Shutting down before notifying the listener means a repeated reply arriving from inside
        // the callback is already ignored.
        shutdownWithCode(40001);
        listener.gotTimeInfo(timeInfo);
        handled = true;
      }
    return handled;
  }

  protected void setPid(String pid) {
    this.pid = pid;
  }

  @Override
  protected void onStart() {
    if (pid == null)
      shutdownWith(ProblemFactory.localInternalError("Pid of probetime must be set before calling start."));
    else {
      final XmlNode msg = new XmlNode("e");
      msg.setAttribute("cmd", "probetime");
      msg.setAttribute("pid", pid);
      msg.setAttribute("tid", transactionId);
      // With logging off, the request also carries logsua and logpm set to "false".
      if (!logEnabled) {
        msg.setAttribute("logsua", "false");
        msg.setAttribute("logpm", "false");
      }
      parent.send(msg);
    }
  }
}
