/*
 * Resolves, by blocking lookups, every name that DnsLookup lists as unresolved and puts each
 * resolved address array into the lookup's cache under that name; it returns NO_ERROR whatever the
 * lookups give.
 */
package prirono.syncexec2;

import java.net.UnknownHostException;

import prirono.Assert;
import prirono.IpAddress;
import prirono.IpAddress2;
import prirono.Logger;
import prirono.collect.util.IIterator;

/** Resolves the unresolved host names of a DNS lookup cache
 *
 */
public class DnsLookupOperation extends BlockingOperation {

	final DnsLookup cache;

	@Override
	protected Status resolveHosts() {
		// Perform a DNS lookup for every unresolved name
		for (IIterator keys = DnsLookup.getUnresolved(cache).iterator(); keys.hasNext2();){
			String str = (String) keys.next();
			try {
				IpAddress2[] ia = IpAddress.resolve(str);

				Assert.requireNonNull(ia, "Null for "+str);
				
				Assert.logAssertion(ia.length > 0);
				Assert.logAssertion(ia[0] != null);

				DnsLookup.getCache(cache).put(str, ia);
			} catch (UnknownHostException e) {
				Logger.logLevel("Could not lookup "+str+": "+e, 15, "DNSlookup");
			}
		}
		return StatusCodes.NO_ERROR;
	}

	DnsLookupOperation(DnsLookup caller, SyncTSComponent eventi, String string) {
		super(eventi, string);
		cache = caller;
	}

}
