/*
 * Looks up proxies for one host name. onInit starts a ProxyLookup from the factory with a
 * 60-second completion limit, and its results return through the ProxyExaminer callback, which
 * reads and updates the counters and flags kept here through the static accessors. attach replays
 * every result already in proxyQueue to a new event before listing it.
 */
package prirono;

import prirono.collect.util.CircularArrayList;
import prirono.collect.util.HashObjectSet;
import prirono.collect.util.IIterator;
import prirono.syncexec2.RunnableComponent;
import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.Attachable;
import prirono.syncexec2.Operation;

public final class ProxyFinder extends RunnableComponent implements Component {
  /**
   * Returns ProxyExaminer2's debug-mode flag; isShutDown exposes the same value.
   */
  private static final boolean isShuttingDown() {
    return ProxyExaminer2.isDebugMode();
  }
  static boolean isShutDown() { return isShuttingDown(); }

  private final CircularArrayList listeners = new CircularArrayList();

  // Results replayed to every newly attached event.
  private final HashObjectSet proxyQueue = new HashObjectSet();

  private final String hostName;
  private final Runnable foundCallback = new ProxyExaminer(this);

  // Number of proxies examined so far; at most 10 are examined.
  private int examinedCount;
  // Number of outstanding lookups.
  private int startCount;
  private final ProxyLookupService settings;
  private final ComponentFactory2 factory;

  // Set once the end of the search has been handled.
  private boolean searchDone;

  private ProxyLookup lookupThread;

  ProxyFinder(SyncTSComponent scheduler2, ComponentFactory2 factory, String hostName, ProxyLookupService descriptor) {
    super(scheduler2);
    this.factory = factory;
    this.hostName = hostName;
    this.settings = descriptor;
    // A ShutdownHook bound to this finder is posted during construction.
    post(new ShutdownHook(this));
  }

  @Override
  protected void onInit() {
    // Counts the lookup thread itself as one outstanding lookup, so in ProxyExaminer the count
    // cannot reach zero and report 40001 while that thread is still running.
    startCount++;
    lookupThread = factory.create(component, hostName, foundCallback);
    // The lookup thread is registered as a handler task and given its 60-second limit before it is
    // started.
    addHandlerTask(lookupThread);
    lookupThread.scheduleWithCompletion(60000);
    lookupThread.start();
  }

  @Override
  public String getName() {
    return hostName;
  }

  /**
   * Hands the known results to the event and adds it to the listeners.
   */
  @Override
  public void attach(Event event) {
    for (IIterator it = proxyQueue.mapIterator(); it.hasNext2();)
      event.handle(it.next());
    // addIfAbsent keeps an event from being listed twice, though a repeated attach still replays
    // the results to it.
    this.listeners.addIfAbsent(event);
  }

  static ProxyLookup getLookupThread(ProxyFinder finder) {
    return finder.lookupThread;
  }

  static int getExaminedCount(ProxyFinder finder) {
    return finder.examinedCount;
  }

  static void setExaminedCount(ProxyFinder finder, int count) {
    finder.examinedCount = count;
  }

  static String getHostNameOf(ProxyFinder finder) {
    return finder.hostName;
  }

  static ProxyLookupService getSettings(ProxyFinder finder) {
    return finder.settings;
  }

  static HashObjectSet getProxyQueue(ProxyFinder finder) {
    return finder.proxyQueue;
  }

  static CircularArrayList getListeners(ProxyFinder finder) {
    return finder.listeners;
  }

  static int getStartCount(ProxyFinder finder) {
    return finder.startCount;
  }

  static void setStartCount(ProxyFinder finder, int count) {
    finder.startCount = count;
  }

  static boolean isSearchDone(ProxyFinder finder) {
    return finder.searchDone;
  }

  static void setSearchDone(ProxyFinder finder, boolean done) {
    finder.searchDone = done;
  }

  static boolean reportError(ProxyFinder finder, int code) {
    return finder.shutdownWithCode(code);
  }

  static boolean waitFor(ProxyFinder finder, Attachable task) {
    return finder.attachWatcher((Operation) task);
  }
}
