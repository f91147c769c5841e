/*
 * Completes one DNS lookup made for a ProxyExaminer's ProxyFinder, and does nothing if that finder
 * is shut down. On success it queues up to three resolved addresses as EndPoints with the target's
 * port and notifies listeners for each newly added one; on failure it logs the reason. Each
 * completion then lowers the finder's start count, and the completion that brings it to zero marks
 * the search done.
 */
package prirono;

import prirono.collect.util.IIterator;
import prirono.syncexec2.DnsLookup;
import prirono.util.CharsetUtil;

public class DnsLookupCompletion
   implements Runnable
{
   @Override
   public void run () {
      if (!ProxyExaminer.getOwner(owner).isShutdown()) {
         if (lookup.isDone()) {
            IpAddress2[] addrs = lookup.collectResults();
            if (ProxyFinder.isShutDown()) {
               Logger.logLevel((Object) ("Resolved " + target.getHost() + " to "
                              + CharsetUtil.toDisplayString(addrs)
                            + " (ignores all but first 3)"),
                            15, "pe.LkpPrx");
            }
            for (int i = 0, l = Math.min(3, addrs.length); i < l; ++i) {
               EndPoint ipp = new EndPoint(addrs[i], target.getPort());
               if (ProxyFinder.getProxyQueue(ProxyExaminer.getOwner(owner)).add(ipp)) {
                  for (IIterator it = ProxyFinder.getListeners(ProxyExaminer.getOwner(owner))
                     .iterator();
                       it.hasNext2(); )
                  {
                     ((Event) it.next()).handle(ipp);
                  }
               }
            }
         } else {
            Logger.logLevel((Object) ("DNS lookup of " + target + " failed: " + lookup.getReason()),
                         15, "pe.LkpPrx");
         }
         ProxyFinder l = ProxyExaminer.getOwner(owner);
         // Success and failure both decrement the count; a completion that runs after shutdown
         // leaves it unchanged.
         int startCount = ProxyFinder.getStartCount(l) - 1;
         ProxyFinder.setStartCount(l, startCount);
         if (startCount == 0) {
            ProxyFinder.setSearchDone(ProxyExaminer.getOwner(owner), true);
         }
      }
   }
   private final HostPort target;

   final ProxyExaminer owner;

   private final DnsLookup lookup;

   DnsLookupCompletion (ProxyExaminer o, DnsLookup l, HostPort t) {
      owner = o;
      lookup = l;
      target = t;
   }
}
