/*
 * Callback run when the proxy lookup delivers results: it starts a DNS lookup for each found
 * proxy, up to ten in total, counting each one as outstanding in the finder's start count, then
 * clears the pending items. Once the lookup thread has shut down, it marks the search done a
 * single time and removes the lookup thread's own share of the start count, shutting the finder
 * down with 40001 when nothing is left outstanding.
 */
package prirono;

import prirono.collect.util.IIterator;
import prirono.syncexec2.DnsLookup;

public class ProxyExaminer implements Runnable {
  @Override
  public void run() {
    if (owner.isShutdown()) {
      if (ProxyExaminer2.isDebugMode())
        Logger.logLevel("proxyFoundCallback called but we are shut down.", 15, "pe.LkpPrx");
      return;
    }
    for (final IIterator it = ProxyFinder.getLookupThread(owner).items.iterator(); it.hasNext2();) {
      final HostPort proxy = (HostPort) it.next();
      // Proxies past the tenth are logged and skipped, never looked up.
      if (ProxyFinder.getExaminedCount(owner) == 10) {
        Logger.logLevel("Reached maximum number of " + ProxyFinder.getHostNameOf(owner) + " proxies ("
            + ProxyFinder.getExaminedCount(owner) + "), will NOT examine " + proxy, 15, "pe.LkpPrx");
        continue;
      }
      Logger.logLevel("Will examine " + ProxyFinder.getHostNameOf(owner) + " proxy " + proxy, 15,
          "pe.LkpPrx");
      final DnsLookup whoisThread = ProxyFinder.getSettings(owner).lookup2(proxy);
      ProxyFinder.setStartCount(owner, ProxyFinder.getStartCount(owner) + 1);
      whoisThread.addCompletion(new DnsLookupCompletion(this, whoisThread, proxy));
      ProxyFinder.setExaminedCount(owner, ProxyFinder.getExaminedCount(owner) + 1);
      // The lookup thread is flushed as soon as the tenth lookup starts.
      if (ProxyFinder.getExaminedCount(owner) == 10) {
        // the limit is reached
        ProxyFinder.getLookupThread(owner).flush();
      }
    }
    ProxyFinder.getLookupThread(owner).items.clear();
    if (ProxyFinder.getLookupThread(owner).isShutdown()) {
      if (ProxyFinder.getLookupThread(owner).getStatusCode() == 40105) {
        Logger.logLevel("proxyFinder for " + ProxyFinder.getHostNameOf(owner) + " timed out.", 10, "pe.LkpPrx");
      }
      if (!ProxyFinder.isSearchDone(owner)) {
        ProxyFinder.setSearchDone(owner, true);
        // Removes the count onInit added for the lookup thread; e.g. with two DNS lookups still
        // running the count drops from 3 to 2 and no error is reported.
        final int count = ProxyFinder.getStartCount(owner) - 1;
        ProxyFinder.setStartCount(owner, count);
        // No more outstanding lookups.
        if (count == 0)
          ProxyFinder.reportError(owner, 40001);
        return;
      }
    }
  }
  final ProxyFinder owner;
  ProxyExaminer(ProxyFinder owner) {
    this.owner = owner;
  }

  static ProxyFinder getOwner(ProxyExaminer examiner) {
    return examiner.owner;
  }
}
