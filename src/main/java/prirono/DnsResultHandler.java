package prirono;

import prirono.syncexec2.DnsLookup;
import prirono.util.ArraySort;
import prirono.util.CharsetUtil;

/**
 * Handles the result of a DNS lookup.
 */
public class DnsResultHandler implements Runnable
{

	final ProxyServerSelector owner;

	private final DnsLookup lookup;

	private final String hostName;

	DnsResultHandler(ProxyServerSelector owner, DnsLookup lookup, String hostName)
	{
		this.owner = owner;
		this.lookup = lookup;
		this.hostName = hostName;
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run()
	{
		if (lookup.isDone())
		{
			/* Get the result of the lookup. */
			ProxyServerSelector.setServers(owner, lookup.collectResults());
			/* Now, sort them, so that addresses are ordered. */
			ArraySort.sort(ProxyServerSelector.serversOf(owner));
			Logger.logLevel("DNS " + hostName + " => "
					+ CharsetUtil.toText(ProxyServerSelector.serversOf(owner)), 15,
					"pe.SerSel");
			ProxyServerSelector.advance(owner);
		} else
		{
			/* Complain and give up. */
			Logger.logLevel(
					"DNS lookup of " + hostName + " failed with reason "
							+ lookup.getStatusName(), 10, "pe.SerSel");
			// A failed lookup stops the selector with status 40121.
			ProxyServerSelector.isStoppedWith(owner, 40121);
		}
	}
}
