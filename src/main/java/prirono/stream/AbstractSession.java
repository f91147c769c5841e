package prirono.stream;

import prirono.Acceptor;
import prirono.Logger;
import prirono.client.ProblemFactory;
import prirono.client.ProtocolConstants;
import prirono.client.Receiver;
import prirono.client.Channel2;
import prirono.collect.util.CircularArrayList;
import prirono.collect.util.HashMap;
import prirono.collect.util.HashObjectSet;
import prirono.collect.util.IIterator;
import prirono.collect.util.MapCollection;
import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.TimedOperation;
import prirono.util.ChainedException;
import prirono.util.ConfigParser;
import prirono.util.xml.XmlNode;

public abstract class AbstractSession extends TimedOperation implements Receiver, ProtocolConstants  {

  /**
   * Built as "ses" plus the connection's string form, and used as the log tag when a receiver
   * takes over all input.
   */
  private final String sessionId;
  /**
   * Receivers that see each inbound node before this session does, in the order the set returns
   * its keys.
   */
  private HashObjectSet receivers;
  private final Channel2 connection;
  private CircularArrayList pendingTasks;
  /**
   * Gets the permille value parsed from each statusupdate; when null, statusupdate nodes are still
   * treated as handled but nothing is notified.
   */
  public Acceptor statusListener;
  private final HashMap urlParams = new HashMap();
  /**
   * -1 means not yet recorded; it is set from component.now() on the first runPendingTasks call
   * made while ready and is never reset.
   */
  private long startTime = -1;
  protected final String baseUrl;

  /**
   * Once the session is ready, records the start time and runs the queued tasks.
   */
  protected final void runPendingTasks() {
    // Nothing happens while the session is not ready, so callers may invoke this repeatedly.
    if (isReady()) {
      if (startTime == -1) {
        startTime = component.now();
      }
      if (this.pendingTasks != null && !this.pendingTasks.isEmpty()) {
        CircularArrayList tasks = this.pendingTasks;
        this.pendingTasks = null;
        for (int i = 0; i < tasks.size(); i++) {
          ((Runnable) tasks.get(i)).run();
        }
        return;
      }
    }
  }

  static String getSessionId(AbstractSession session) {
    return session.sessionId;
  }

  protected final void reportError(final String errorDescription) {
    shutdownWith(ProblemFactory.protocolError(errorDescription));
  }
  public abstract boolean isReady();
  protected final boolean handleStatusUpdate(final XmlNode node) {
    boolean handled;
    // A missing cmd attribute defaults to "", so only an exact "statusupdate" matches.
    if (node.getAttributeOrDefault("cmd", "").equals("statusupdate")) {
      if (statusListener != null)
          try {
              statusListener.accept(ConfigParser
                      .parseInt(node.getAttribute("permille")));
          } catch (final ChainedException e) {
              reportError("Could not get permille from statusupdate: "
                      + node);
          }
      // True is returned even when no listener is set, so receive never passes statusupdate nodes
      // on to handleMessage.
      handled = true;
    }
    else
      handled = false;
    return handled;
  }
  
  protected final void sendWithId(final XmlNode msg) {
    // Merges the urlParams map into the message's attributes before sending, which send does not
    // do.
    msg.putAttributes(getUrlParams());
    connection.receive(msg);
  }

  protected abstract void handleMessage(XmlNode msg);

  @Override
  public final void receive(XmlNode node) {
    // Takes a snapshot of the receivers, so adding a receiver during dispatch does not affect the
    // current node.
    Object[] receiversArray = receivers.keys();
    for (int i = 0; i < receiversArray.length; i++) {
      ((Receiver) receiversArray[i]).receive(node);
      // The flag is read from the node itself, so a receiver claims a node by setting
      // hasBeenHandled to "true", as ProbeTimeSession.handleTimeInfo does; the match ignores case.
      if (node
          .getAttributeOrDefault("hasBeenHandled", "")
          .equalsIgnoreCase("true"))
        return;// OUT! The first receiver to handle the command gets it
    }
    // Reached only when no receiver claimed the node; statusupdate is checked before the subclass
    // sees anything.
    if (!handleStatusUpdate(node))
      handleMessage(node);
  }

  protected final void send(final XmlNode msg) {
    connection.receive(msg);
  }

  @Override
  public String toString() {
    return connection.toString();
  }

  protected final Runnable registerReceiver(final Receiver receiver,
      final boolean handleAll) {
    // With handleAll, the receiver replaces this session as the connection's handler, so receive
    // and the receiver set are bypassed for all later input.
    if (handleAll) {
      Logger.logLevel("XmlReceiver is taking all input.", 15, sessionId );
      connection.setHandler(receiver);
    }
    else
      receivers.add(receiver);
    // PushOpenSession adds this returned task as one of its own completions.
    return new XmlReceiverTask(this, handleAll, receiver);
  }

  public AbstractSession(String url, SyncTSComponent component, Channel2 connection) {
      super(component);
      final int basePrefixLength;
      int questMark;
      if (url.toLowerCase().startsWith("prirono://")) {
        basePrefixLength = "prirono://".length();
      } else
        basePrefixLength = 0;
      questMark = url.indexOf("?");
      if ((basePrefixLength == 0) && questMark == -1) {
        baseUrl = url;
      } else if (questMark == -1) {
        baseUrl = url.substring(basePrefixLength);
      } else {
        baseUrl = url.substring(basePrefixLength, questMark);
      }
      this.connection = connection;
      // The connection becomes a child of this timed operation, and the next step routes its
      // inbound nodes to receive.
      attachChild(this.connection);
      receivers = new HashObjectSet();
      this.connection.setHandler(this);
      sessionId = "ses" + connection.toString();
      addCompletion(new SuaShutdownLogTask(this));
  }

  protected final String buildUrl(final String base, final MapCollection urlParams) {
    final String prefix;
    if (base.toLowerCase().startsWith("prirono://"))
      prefix = "";
    else
      prefix = "prirono://";
    if (urlParams == null || urlParams.isEmpty())
      return prefix + base;
    else {
      String paramPart = null;
      int questIndex = base.indexOf("?");
      // When base already has a query, params are joined with "&", or with nothing if base ends in
      // "&" or "?"; for example, "h?x=1" plus {a=1} gives "h?x=1&a=1".
      if (questIndex != -1) {
        paramPart = (base.endsWith("&") || base.endsWith("?")) ? "" : "&";
      }
      IIterator iter = urlParams.iterator();
      while (iter.hasNext2()) {
        final String key = (String) iter.next();
        String buf = (String) urlParams.get(key);
        // The length test adds "&" only after a parameter has been appended: the lone "?" or "&"
        // starter, or an empty starter, gets no extra separator.
        if (paramPart == null)
          paramPart = "?";
        else if (paramPart.length() > 1)
          paramPart = paramPart + "&";
        paramPart = paramPart + key + "=" + buf;
      }
      // Null here means the iterator yielded no keys, so base is returned with only the prefix.
      if (paramPart == null)
        return prefix + base;
      else {
          String ret = prefix + base + paramPart;
          return ret;
      }
    }
  }
  private MapCollection getUrlParams() { return this.urlParams; }

  /**
   * These static accessors give other classes in the package access to the private receivers set
   * and connection.
   */
  static HashObjectSet getReceivers(AbstractSession session) {
    return session.receivers;
  }

  static Channel2 getConnection(AbstractSession session) {
    return session.connection;
  }
}
