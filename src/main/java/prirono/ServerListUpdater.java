/*
 * Expands a server list after a DNS lookup: for each old URL it appends to newList one copy per
 * address found for its host, then always runs the callback, even when the lookup is not done and
 * nothing was added.
 */
package prirono;

public class ServerListUpdater implements Runnable
{
    final TaskExecutor2 exam;
    private final prirono.syncexec2.DnsLookup resolver;
    private final Url[] oldList;
    private final prirono.collect.util.ListCollection newList;
    private final Runnable callback;

    @Override
    public void run()
    {
        if (resolver.isDone())
        {
            for (int i = 0; i < oldList.length; i++)
            {
                String preferredDomain = oldList[i].getHost();
                IpAddress2[] additionalAddrs = resolver.lookup(preferredDomain);
                for (int j = 0; j < additionalAddrs.length; j++)
                {
                    // Each copy starts from the old URL and takes the address as its host, so a
                    // host resolving to two addresses adds two entries; the old URLs themselves
                    // are not added here.
                    Url extraAddr = new Url(oldList[i]);
                    extraAddr.setHost(additionalAddrs[j].toString());
                    newList.add(extraAddr);
                }
            }
        }
        callback.run();
    }

    ServerListUpdater(TaskExecutor2 owner,
                      prirono.syncexec2.DnsLookup resolve,
                      Url[] previousList,
                      prirono.collect.util.ListCollection targetList,
                      Runnable done)
    {
        exam = owner;
        resolver = resolve;
        oldList = previousList;
        newList = targetList;
        callback = done;
    }
}
