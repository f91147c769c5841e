/*
 * Push-side session. The constructor builds the unexpanded URL from the raw URL plus urlParams and
 * creates a PushOpenSession child. onStart adds PushSessionCheckTask as the open session's
 * completion and then starts it. The session is ready once it is running and the open session has
 * finished. Only "ingest" messages that carry an ingest child are handled; their attributes are
 * stored as ingest data.
 */
package prirono.stream;

import prirono.Logger;
import prirono.client.Channel2;
import prirono.client.Receiver;
import prirono.collect.util.MapCollection;
import prirono.syncexec2.Status;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.xml.XmlElement;
import prirono.util.xml.XmlNode;

public final class PushSession2 extends AbstractSession implements Receiver {
  /**
   * Sent as the url attribute of the open message, while unexpandedUrl is sent as
   * unexpandedoctolink.
   */
  public final String url;
  public final MapCollection ingestParams;
  public final String password;
  private final PushOpenSession openSession;
  protected final String logTag;
  public final String unexpandedUrl;

  private MapCollection ingestData = null;

  private Runnable onIngest = null;

  /**
   * Read by PushOpenSession when it builds the open message, so it must be set before start to be
   * sent.
   */
  public String localPut;

  public PushSession2(SyncTSComponent component, Channel2 connection, final String unvalidatedUrl, final MapCollection urlParams, final String password, final String url, final MapCollection ingest) {
    super(unvalidatedUrl, component, connection);
    unexpandedUrl = buildUrl(unvalidatedUrl,urlParams);
    this.password = password;
    this.url = url;
    this.ingestParams = ingest;
    localPut = null;
    // Set before creating the open session, which derives its log tag from it
    this.logTag = "sespush" + connection.toString();
    openSession = new PushOpenSession(this);
    attachChild(openSession);
  }

  @Override
  public boolean isReady() {
  return isRunning() && openSession.isDone();
}

  @Override
  protected void onStart() {
    Logger.logLevel(this + "Starting push session", 15, logTag);
    // The completion is added before start, so the check runs when the open session finishes.
    this.openSession.addCompletion(
      new PushSessionCheckTask(this));
    openSession.start();
  }

private void setIngestData(final MapCollection data) {
  ingestData = data;
  if (onIngest != null) onIngest.run();
}

  @Override
  protected void handleMessage(XmlNode msg) {
    String cmd = msg.getAttributeOrDefault("cmd", "");
    if (cmd.equals("ingest")) {
      // An ingest command without an ingest child is ignored.
      XmlElement ingest = msg.childOrDefault("ingest", (XmlElement) null);
      if (ingest != null) setIngestData(ingest.attributes());
    }
  }

  @Override
  public String toString() {
    return "PushSes(" + unexpandedUrl + ") ";
  }

  /**
   * These static accessors give other classes in the package access to shutdown, the open session
   * and status completion.
   */
  static boolean checkSession(PushSession2 session,Status status) {
    return session.shutdownWith(status);
  }

  static PushOpenSession getOpenSession(PushSession2 session) {
    return session.openSession;
  }

  static boolean completeSession(PushSession2 session, int status, Object detail) {
    return session.applyStatus(status, detail);
  }
}
