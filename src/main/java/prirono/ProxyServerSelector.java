package prirono;

import prirono.collect.util.CircularArrayList;
import prirono.collect.util.HashObjectSet;
import prirono.collect.util.IIterator;
import prirono.client.InitialHttpReply;
import prirono.syncexec2.DnsLookup;
import prirono.syncexec2.RunnableComponent;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.ArrayFormat;
import prirono.util.ChainedException;
import prirono.util.ArraySort;
import prirono.util.xml.XmlElement;

/**
 * Finds a proxy examination server, trying candidates from the initial HTTP reply (or DNS) in
 * groups of three.
 */
public final class ProxyServerSelector extends RunnableComponent {

  int attemptCount;

  private IpAddress2[] servers;

  private IpAddress2 selectedServer;

  private int nextIndex;

  private ProxyConfig2 proxyProbe;
  private final Component examiner;

  /** Set of all the servers we have tried. */
  private final HashObjectSet triedServers = new HashObjectSet ();

  @Override
  protected void onInit () {
    // Schedules a restart after 35000 ms.
    scheduleRestart (35000);

    // @note Selector first examines the InitialHttpReply
    final XmlElement j1 = InitialHttpReply.getXmlReply (component.getSystem());
    if (j1 != null) {
      final CircularArrayList c1 = new CircularArrayList ();

      final IIterator iterator = j1.childList ().iterator ();
      while (iterator.hasNext2()) {
        try {
          // An entry without a valid ip attribute is logged and skipped.
          c1.add (new IpAddress2 (((XmlElement)iterator.next ()).getAttribute ("ip")));
        }
        catch (ChainedException h1) {
          Logger.logFull (h1, h1 + "", 138, "pe.SerSel");
        }
      }

      if (c1.isEmpty ()) {
        Logger.logLevel ("Failed to get proxy exam server ip from InitialHttpReply. Trying DNS.", 15, "pe.SerSel");
      } else {
        servers = new IpAddress2[c1.size ()];
        c1.keys (servers);

        // Sorting makes the order of tries the same on every run.
        ArraySort.sort (servers);

        Logger.logLevel ("InitialHttpReply.getProxyExamServers: " + ArrayFormat.format (servers), 15, "pe.SerSel");

        tryNextServers ();
      }
    } else {
      Logger.logLevel ("InitialHttpReply.getProxyExamServers: Got no proxy servers (null)", 15, "pe.SerSel");
    }

    // @note If selector failed to get any relevant proxy-exam ip from the initial
    // http reply it then looks up the DNS record.
    if (servers == null) {
      final String s = (String) component.getSystem().getProperty ("proxyexam");

      final DnsLookup yc1 = new DnsLookup (component, s);
      addHandlerTask (yc1);
      yc1.addCompletion (new DnsResultHandler (this, yc1, s));
      yc1.start ();
      // Waits at most 30000 ms for the lookup.
      yc1.scheduleRestart (30000);
    }
    if (isDebugEnabled ()) {
      post (new ServerSelectorFinishedTask (this));
    }
  }

  /** Constructs a new selector.
   * @param comp owning component
   * @param examiner proxy examiner handed to each connection attempt */
  public ProxyServerSelector (final SyncTSComponent comp, final Component examiner) {
    super (comp);
    if (isDebugEnabled ()) {
      Logger.logLevel ("ServerSelector(comp, examiner)", 15, "pe.SerSel");
    }

    this.examiner = examiner;
  }

  /** Attempts to connect to the next group of servers. */
  private void tryNextServers () {
    int p = nextIndex;
    // Groups of three: with 7 servers the calls cover 0-2, 3-5 and 6; the fourth call has p == i
    // and shuts down with 40121.
    final int i = Math.min (p + 3, servers.length);
    nextIndex = i;

    if (p == i) {
      Logger.logLevel ("There are no more potential proxy examination servers we can try to connect to, so we fail.", 15, "pe.SerSel");
      shutdownWithCode (40121);
    } else {
      // @note Enable proxy examiner debugging once the first group has been tried
      if (p != 0) {
        // Debugging is switched on from the second group onward.
        ProxyExaminer2.enableDebug ();
      }

      Logger.logLevel ("Selects new group of " + (i - p) + " proxy examination servers to try connect to.", 15, "pe.SerSel");
      for (; p < i; p++) {
        final IpAddress2 yh1 = servers[p];
        // An address already tried is skipped but still uses up a place in the group.
        if (triedServers.containsKey (yh1)) {
          // We have already found this server
          if (isDebugEnabled ()) {
            Logger.logLevel ("The ip address " + yh1 + " has already been found.", 15, "pe.SerSel");
          }
          continue;
        }
        Logger.logLevel ("The " + yh1 + " should host a proxy examination server. Tries to connect.", 15, "pe.SerSel");
        // Tries to connect to discovered server
        attemptCount++;

        final ProxyConnector k = new ProxyConnector (component, examiner, yh1);
        triedServers.add (yh1);

        addHandlerTask (k);
        k.addCompletion (new ProxyExaminationTask (this, k, yh1));
        k.start ();
      }
    }
  }

  /** Returns ip of proxy examination server.
   * @return the selected server */
  IpAddress2 getSelectedServer () {
    // Valid only once a server has been selected.
    Assert.checkAssertion (selectedServer != null);
    return selectedServer;
  }

  /**
   * Whether debug mode is enabled.
   * 
   * @return {@code true} if debug mode is enabled
   */
  private static boolean isDebugEnabled () {
    return ProxyExaminer2.isDebugMode ();
  }

  static IpAddress2 selectedServerOf(ProxyServerSelector s) { return s.selectedServer; }
  static void setServers(ProxyServerSelector s, IpAddress2[] servers) { s.servers = servers; }
  static IpAddress2[] serversOf(ProxyServerSelector s) { return s.servers; }
  static void advance(ProxyServerSelector s) { s.tryNextServers(); }
  static void isStoppedWith(ProxyServerSelector s, int code) { s.shutdownWithCode(code); }
  static void select(ProxyServerSelector s, IpAddress2 server, ProxyConfig2 proxies) { s.selectedServer = server; s.proxyProbe = proxies; }
}
