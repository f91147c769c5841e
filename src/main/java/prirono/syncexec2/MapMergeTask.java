/*
 * Copies the target lookup's cache into its resolved map with putAll, then marks the lookup
 * complete.
 */
package prirono.syncexec2;

public class MapMergeTask implements Runnable {
    final DnsLookup target;

    MapMergeTask(DnsLookup dnsLookup) {
        target = dnsLookup;
    }

    @Override
    public void run() {
        DnsLookup.getResolved(target).putAll(DnsLookup.getCache(target));
        DnsLookup.completeLookup(target);
    }

}
