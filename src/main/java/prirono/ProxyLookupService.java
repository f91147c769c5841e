package prirono;

import prirono.syncexec2.DnsLookup;

/** Starts, or finds running, the DNS lookup of a proxy's host. */
interface ProxyLookupService {
    DnsLookup lookup2(HostPort proxy);
}
