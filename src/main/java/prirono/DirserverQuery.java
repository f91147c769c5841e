/*
 * Drives a directory server query through a state machine kept in the inherited status field. The
 * first start() resolves the configured comma-separated server hostnames with a DNS lookup, and a
 * DirectoryLookupTask continues the query when that lookup completes. A list of "-" instead writes
 * one-day default content to every known client element and goes idle. sourceFor() hands out one
 * shared DirClientElement per name. finish() drops the running query and schedules either a quick
 * retry or a delayed task, and the static accessors let those helper tasks read and set the state.
 */
package prirono;

import prirono.collect.util.HashMap;
import prirono.collect.util.HashObjectSet;
import prirono.syncexec2.DnsLookup;
import prirono.syncexec2.StatusBase;
import prirono.syncexec2.StopListener;
import prirono.syncexec2.SyncStatus;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.CharsetUtil;

/* Query states: 10003 started, 30100 idle, 30101 looking up hostnames,
   30102 query in progress, 30103 query in progress with another start waiting,
   30104 query failed. */
public final class DirserverQuery extends StatusBase implements StopListener, ServiceHandle {
  @Override
  public void stop(SyncStatus status) {
    // Wraps the status in a ServerShutdownTask and gives it to the scheduler instead of acting
    // inline.
    scheduler.scheduleMT(statusRunnable(status));
  }

  @Override
  public void register(SyncStatus status) { stop(status); }

  /** A shut-down query is replaced by the next HostResolver2.obtain. */
  @Override
  public boolean isReady() { return !isShutdown(); }

  DirserverQuery(HostResolver2 owner, String servers) {
    status = 10003;
    this.owner = owner;
    // Without an explicit list, the owner's defaultDirservers property is used. If that is also
    // null, resolveDirservers asks the owner for its dirserver hosts.
    if (servers != null)
      this.dirservers = servers;
    else
      this.dirservers = (String) owner.getProperty("defaultDirservers");
    this.scheduler = owner.getComponent();
  }

  void start() {
    if (!isShutdown()) {
      switch (status) {
        // First start: hands the timeout task to the system component, queues a STOP_CALLED status
        // task at once, then begins resolving hostnames.
        case 10003:
          scheduler.getSystem().getComponent()
              .runOrDefer(scheduler.toAction(timeoutTask));
          scheduler.enqueueImmediate(statusRunnable(SyncStatus.STOP_CALLED));
          status = 30101;
          resolveDirservers();
          break;
        case 30100:
        case 30104:
          // If lastQueryTime lies before now, hostnames are resolved again. Otherwise the servers
          // already known are queried directly.
          if (lastQueryTime < scheduler.now()) {
            status = 30101;
            resolveDirservers();
          } else
            queryDirservers();

          break;
        // A lookup or a queued restart is already pending, so a further start changes nothing.
        case 30101:
        case 30103:
          break;
        case 30102:
          // Records that another start arrived while the query runs.
          status = 30103;
          break;
        default:
          throw new RuntimeException("Bad qstate " + status
              + " at StartQuery");
      }
    }
  }  

  private void useDefaultDirservers() {
    // Every client element in queryResults receives the same node: null content, and 86400000 ms
    // (24 hours) for both time arguments.
    DirClientElement[] elements = new DirClientElement[queryResults.size()];
    queryResults.keys(elements);
    long t = 86400000L;
    TimedXmlNode content = new TimedXmlNode(null, t, t);
    for (DirClientElement element : elements)
      element.write(content);
    // Zero lies before any positive current time, so the next start from idle resolves hostnames
    // again.
    lastQueryTime = 0;
    status = 30100;
  }

  static
  DirServerQuery getQuery(DirserverQuery dirserverQuery) {
    return dirserverQuery.query;
  }

  static
  Runnable getTimeoutTask(DirserverQuery dirserverQuery) {
    return dirserverQuery.timeoutTask;
  }

  public
  static DirserverQuery getNamed(SyncTSComponent scheduler, String key) {
    // A property defaultDirservers.<key> selects a named instance keyed by its server list.
    // Without it, the shared unnamed instance is returned.
    String servers = (String)scheduler.getSystem().getProperty("defaultDirservers."+key);
    return servers != null ? getNamedInstance(scheduler, servers) : get(scheduler);
  }

  private Runnable statusRunnable(SyncStatus status) {
    return new ServerShutdownTask(this, status);
  }

  private void resolveDirservers() {
    // The list must be non-null for the equals check below.
    String servers = dirservers != null ? dirservers : owner.getServerHosts("dirserver", false, false);
    if (servers.equals("-"))
      useDefaultDirservers();
    else {
      // For example, "hostA,hostB" gives two hostnames resolved by one DNS lookup.
      String[] tmp = CharsetUtil.split(servers, ',', false);
      DnsLookup dnsLookup = new DnsLookup(scheduler, tmp);
      dnsLookup.start();
      dnsLookup.addCompletion(new DirectoryLookupTask(this, dnsLookup));
    }
  }

  void finish(boolean timeout) {
    query = null;
    // A timeout runs retryTask after 50 ms and leaves status unchanged. Any other end marks the
    // query failed and runs timeoutTask after timeoutMillis.
    if (timeout)
      scheduler.scheduleAfterDelay(50, retryTask);
    else {
      status = 30104;
      scheduler.scheduleAfterDelay(timeoutMillis, timeoutTask);
    }
  }

  private final Runnable timeoutTask = new RetryTask2(this);
  final HostResolver2 owner;
  private final Runnable retryTask = new StateRunner(this);
  private final String dirservers;
  final SyncTSComponent scheduler;
  /**
   * Delay after a failure: 600000 ms, ten minutes, unless changed through setTimeoutMillis.
   */
  private int timeoutMillis = 600000;
  /**
   * Client elements by name, filled only by sourceFor.
   */
  final HashMap pendingQueries = new HashMap(200);
  /**
   * Its keys are the elements that receive default content and that each new DirServerQuery is
   * built from.
   */
  final HashObjectSet queryResults = new HashObjectSet();
  private DirServerQuery query = null;
  long lastQueryTime = 0;
  AddressList addresses;
  
  void restart() {
    // A failed query does not restart from here; only the other states go on to start().
    if (status != 30104)
      start();
  }

  private void queryDirservers() {
    status = 30102;
    // The new query gets the current result keys. Status stays "in progress" until finish or a
    // helper task changes it.
    query = new DirServerQuery(this, queryResults.keys());
  }

  @Override
  public String getStatusName() {
    switch (status) {
      case 30100:
        return "Idle";
      case 30101:
        return "Looking up hostnames";
      case 30102:
        return "Dirserver query in progress";
      case 30103:
        return "Dirserver query in progress (+ waiting)";
      case 30104:
        return "Dirserver query failed";
      default:
        return super.getStatusName();
    }
  }

  public static DirserverQuery get(SyncTSComponent scheduler) {
    // The unnamed instance is the one registered under InternedKey.EMPTY.
    return (DirserverQuery)scheduler.getSystem().obtain(InternedKey.EMPTY);
  }
  
  public static DirserverQuery getNamedInstance(SyncTSComponent scheduler, String name) {
    InternedKey key;
    // A null or empty name maps to the same instance that get() returns.
    if (name == null || name.equals(""))
      key = InternedKey.EMPTY;
    else
      key = new InternedKey(name);
    return (DirserverQuery)scheduler.getSystem().obtain(key);
  }
  
  ContentSource sourceFor(String name) {
    // INLINE. names get a fresh InlineElement on every call and are never stored.
    if (name.startsWith("INLINE."))
      return new InlineElement(name);
    Object prevValue = pendingQueries.get(name);
    // A repeated name returns the stored element, so all callers share one element per name.
    if (prevValue != null)
      return (ContentSource)prevValue;
    DirClientElement result = new DirClientElement(this, name);
    pendingQueries.put(name, result);
    return result;
  }

  static int getStatus(DirserverQuery dirserverQuery) {
    return dirserverQuery.status;
  }

  static int getTimeoutMillis(DirserverQuery dirserverQuery) {
    return dirserverQuery.timeoutMillis;
  }

  static void setStatus(DirserverQuery dirserverQuery, int status) {
    dirserverQuery.status = status;
  }

  static void setTimeoutMillis(DirserverQuery dirserverQuery, int timeoutMillis) {
    dirserverQuery.timeoutMillis = timeoutMillis;
  }

  static void startQuery(DirserverQuery dirserverQuery) {
    dirserverQuery.queryDirservers();
  }

  static void setStatusDetail(DirserverQuery dirserverQuery, Object detail) {
    dirserverQuery.value = detail;
  }
}
