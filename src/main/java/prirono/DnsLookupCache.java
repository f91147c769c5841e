package prirono;

import prirono.collect.util.HashMap;
import prirono.syncexec2.DnsLookup;
import prirono.syncexec2.RunnableComponent;
import prirono.syncexec2.SyncTSComponent;

/**
 * Shares the DNS lookups of proxy hosts between the proxy finders: one lookup per host name,
 * returned whether it is still running or done.
 */
final class DnsLookupCache extends RunnableComponent implements ProxyLookupService {
    private final HashMap lookups = new HashMap();

    DnsLookupCache(SyncTSComponent component) {
        super(component);
    }

    @Override
    public DnsLookup lookup2(HostPort proxy) {
        DnsLookup lookup = (DnsLookup) lookups.get(proxy.getHost());
        if (lookup == null) {
            lookup = new DnsLookup(component, proxy);
            lookups.put(proxy.getHost(), lookup);
            // Stopped together with the cache.
            addChildTask(lookup);
            lookup.start();
        }
        return lookup;
    }
}
