package prirono;

import prirono.client.InitialHttpReply;
import prirono.collect.util.CircularArrayList;
import prirono.collect.util.Comparators;
import prirono.collect.util.HashMap;
import prirono.syncexec2.Attempt;
import prirono.syncexec2.RetryingOperation;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.HeapLocator;
import prirono.util.LocatorHeap;
import prirono.util.MathUtils;

/**
   Gets the time from time servers. The servers are tried one at a time, those
   known to answer fastest first. The kind of address we have for a server decides
   which kind of request is made to it.
*/
public final class TimeGetter extends RetryingOperation
{
	/**
	 * Maps each server name to its address list; filled by loadServers.
	 */
	final HashMap servers;
	/**
	 * Server names in the order they are tried; makeAttempt indexes this list by attempt number.
	 */
	final CircularArrayList selected;
	private final TimeSyncComponent owner;

	/**
	   Makes the given attempt against the server selected for it, using the first
	   of its addresses that we have connection options for.
	 */
	@Override
	protected Attempt makeAttempt(final int atNumber)
	{
		// The attempt count is set to the size of selected, so atNumber is always an index into
		// it.
		final String hstr = (String)selected.get(atNumber);
		AddressList al = (AddressList)servers.get(hstr);
		al = al.sorted(ConfigElement.FACTORY);
		final ProxyConfig hwc = component.getClockTimer().getProxyConfig();
		
		for(ConfigElement address:al.getAddresses()) {
			final ConnectionOptions ro = hwc.routeFor(address);
			// Addresses the proxy configuration gives no options for are skipped.
			if(ro==null) continue;
			Attempt ret = null;
			if(address instanceof AbstractStreamFactory) {
				ret = new TimeGetter4(owner, (AbstractStreamFactory)address,ro);
			}
			else if(address instanceof ComponentRoute) {
				ret = new TimeRequest(owner, (ComponentRoute)address, ro);
			}
			else if(address instanceof HttpAddress) {
				ret = new TimeGetter3(owner, (HttpAddress)address,ro);

			}
			else Logger.logLevel("Strange timeserver address: "+address.getClass().getName(),5,"TimeGetter");
			// The first address that yields an attempt is used; an unknown address kind is logged
			// and the next address is tried.
			if(ret!=null) return ret;
		}
		// Reached when every address of this server was skipped or of an unknown kind.
		Logger.logLevel("No usable address for "+hstr,12,"TimeGetter");
		return newAttempt(40027);
	}
	
	/**
	   Starts looking up the timeserver addresses in the directory server. Addresses
	   from the InitialHttpReply are not used.
	 */
	@Override
	protected void onInit() {
		InitialHttpReply.fromContext(component.getSystem());
		final AddressList al = null;
		if(al!=null && !al.isEmpty2()) {
			Logger.logLevel("We use timeserver addresses from InitialHttpReply",15,"TimeGetter");
			loadServers(al);
			return;
		}
		Logger.logLevel("We will look up timeserver addresses in dirserver",15,"TimeGetter");
		final DirserverQuery dsq = DirserverQuery.getNamed(component,"timeservers");
		final DirectoryLookup lk = new DirectoryLookup(dsq, component, new String[] {"timeservers"});
		startSimple(lk,new TimeServerFetcher(this,lk));
	}

	/**
	   Selects up to 15 servers, those with the lowest remembered or guessed delay first.
	 */
	private void loadServers(AddressList al) {
		final LocatorHeap lh = new LocatorHeap(Comparators.INTEGER);
		AddressSequence li = al.getKind();
		// Attempt timeout in ms: 500, lowered to 1.5 times the smallest remembered delay, so a
		// remembered 200 gives 300. Guessed delays never lower it.
		int maxc = 500;
		for(int i = 0; i<li.size(); i++) {
			final String s = li.toStringAt(i);
			servers.put(s,li.getAt(i));
			// We look at how fast it would be to use this server as a timeserver.
			// We guess at worst as much as 500ms.
			final Integer skey = (Integer)owner.pending5.get(s);
			Integer key;
			if(skey!=null)
			{
				key = skey;
				maxc = Math.min(maxc,(key.intValue()*3)/2);
			}
			else key = new Integer(100+MathUtils.randomInt(256));
			lh.insert(key,s);
		}
		// Keys are extracted lowest first, and at most 15 servers are kept.
		while(!lh.isEmpty() && selected.size()<15)
		{
			final HeapLocator top = lh.extractMin();
			final String hstr = (String)top.getValue();
			selected.add(hstr);
			Logger.logLevel("Timeserver quality for "+hstr+
			   (owner.pending5.containsKey(hstr)?" remembered":" guessed")+" as "+top.getKey(),20,"TimeGetter");
		}
		timeout = maxc;
		// Suffice it to say that _any_ timeserver should be good enough.
		retryDelay = 3200;
		// One attempt per selected server, in heap order.
		startAttempts(selected.size());
	}

	public TimeGetter(final TimeSyncComponent o, SyncTSComponent aSchedulerProxy)
	{
		super(aSchedulerProxy,"TimeGetter");
		servers = new HashMap();
		selected = new CircularArrayList();
		owner = o;
	}

	static boolean checkIndex(TimeGetter getter, int ai) {
		return getter.shutdownWithCode(ai);
	}

	static Integer randomDelay() {
		Integer cd = new Integer(1000+MathUtils.randomInt(256));
		return cd;
	}

	@Override
	protected String addressAt(int ai)
	{
		return (String)selected.get(ai);
	}

	@Override
	public String toString()
	{
		return "Time getter";
	}
	
	void done()
	{
		shutdownWithCode(40001);
	}

	static void loadServers(TimeGetter getter, AddressList al) {
		getter.loadServers(al);
	}
}
