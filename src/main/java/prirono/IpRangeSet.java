/*
 * Holds a sorted array of IPv4 network ranges, each packed into one long, and answers whether an
 * address falls in them. parse turns comma-separated host or CIDR descriptions into entries, the
 * private list constructor sorts them and drops entries covered by their predecessor, and accepts
 * finds one candidate entry by binary search. An empty array denies everything; a single zero
 * entry, network 0 with mask 0, accepts everything.
 */
package prirono;

/**
 * This is an optimized implementation of a set of addresses.
 */
public final class IpRangeSet implements AddressFilter
{
    public static final AddressFilter ALLOW_ALL = new IpRangeSet(new long[1]);
    public static final AddressFilter DENY_ALL = new IpRangeSet(new long[0]);

    /* Each entry holds the network address in the high and the mask in the low 32 bits. */
    private final long[] ranges;

    @Override
    public String toString()
    {
	if (ranges.length == 0)
	    return "DENY_ALL";
	prirono.util.StringBuf sb = new prirono.util.StringBuf();
        for (int i = 0; i < ranges.length; i++)
	{
            if (i != 0)
                sb.append(',');
            int ip = (int) (ranges[i] >> 32);
            int mask = (int) ranges[i];
            sb.append(IpMath.format(ip));
            // A host mask of all ones prints without a suffix; otherwise shifting left until zero
            // counts the leading ones, so 0xFFFFFF00 takes 24 shifts and prints "/24", and
            // ALLOW_ALL's zero mask prints "/0".
            if (mask != ~0)
            {
                int bits = 0;
                while (mask != 0)
                {
                    mask <<= 1;
                    bits++;
                }
                sb.append('/').appendInt(bits);
            }
        }
	return sb.toString();
    }

    private static boolean matches(int ip, long block)
    {
	return ((int) block & ip) == (int) (block >> 32);
    }

    @Override
    public int hashCode()
    {
	long hash = 1200161059L;
        for (int i = 0; i < ranges.length; i++)
            hash ^= ranges[i];
        // Entries are XORed onto a seed, then the high and low halves are folded together.
        return (int) (hash >>> 32 ^ hash);
    }

    private IpRangeSet(prirono.util.LongList list)
    {
	// The binary search in accepts works on this sorted order; with the same network, the shorter
	// mask has the smaller low half and sorts first.
	list.sort();
	int nextRange = 1;
	while (nextRange < list.size())
	{
	    final int oldIp = (int) (list.get(nextRange) >> 32);
	    final long prevRange = list.get(nextRange - 1);
	    if (matches(oldIp, prevRange))
	    {
		for (int i = nextRange + 1; i < list.size(); i++)
		    list.set(list.get(i), i - 1);
		list.removeLast();
	    }
	    else
	    {
		nextRange++;
	    }
	}
        ranges = list.toArray();
    }

    public static AddressFilter parse(String[] subnetDescrs)
	throws prirono.util.ParseException
    {
        prirono.util.LongList list = new prirono.util.LongList 
            (subnetDescrs.length);
        for (int i = 0; i < subnetDescrs.length; i++)
        {
            String str = subnetDescrs[i].trim();
	    int posSlash 
		= str.indexOf('/');
	    int mask;
	    if (posSlash < 0)
	    {
		mask = -1;
		int posColon = str.indexOf(':');
		if (posColon > 0)
		    str = str.substring(0, posColon);
	    }
	    else
	    {
		int bits = prirono.util.Numbers.parseInt(str.substring(posSlash + 1));
	    	if (bits < 0 || bits > 32)
		    throw new prirono.util.ParseException
			("Invalid subnet in " + str);
		// A /0 entry covers every address, so the shared ALLOW_ALL is returned at once and later
		// descriptions are not read.
		if (bits == 0)
		    return ALLOW_ALL;
		mask = IpMath.maskForBits(bits);
		str = str.substring(0, posSlash);
	    }
	    list.add(mask & 0xffffffffL
			      | (long) (prirono.util.Numbers.parseIp(str) & mask) << 32);
        }
        return new IpRangeSet(list);
    }

    public static AddressFilter parse(final String subnetDescr)
	throws prirono.util.ParseException 
    {
	// null allows all; "DENY_ALL" reads back what toString prints for the empty set.
	return subnetDescr == null ? ALLOW_ALL 
	    : subnetDescr.equals("DENY_ALL") ? DENY_ALL
	    : parse(prirono.util.Tokenizer.split(subnetDescr, ',', false));
    }

    @Override
    public boolean equals(Object other)
    {
	if (!(other instanceof IpRangeSet))
	    return false;
	IpRangeSet o = (IpRangeSet) other;
	if (ranges.length != o.ranges.length)
	    return false;
	// Arrays are compared in stored, sorted order, so descriptions given in a different order
	// still compare equal.
	for (int i = 0; i < ranges.length; i++)
	    if (ranges[i] != o.ranges[i])
		return false;
	return true;
    }

    private static long key(IpAddress2 norm)
    {
	// All-ones low bits make this the largest key with the address's network part, so every entry
	// for that exact network sorts at or below it.
	return ((long) norm.asInt() << 32) | 0xffffffffL;
    }

    @Override
    public boolean accepts(InetEndpoint norm, InetEndpoint parent)
    {
	if (ranges.length == 0)
	    return false;
	IpAddress2 ip = norm.getIp();
	long target = key(ip);
	int low = 0;
	int high = ranges.length - 1;
	while (low < high)
	{
	    int mid = (low + high + 1) / 2;
	    if (ranges[mid] > target)
		high = mid - 1;
	    else
		low = mid;
	}
	// Only this one candidate is tested; when every entry sorts above the address, low is 0 and
	// entry 0 decides.
	return matches(ip.asInt(), ranges[low]);
    }

    @Override
    public boolean matches(IpAddress2 address, IpAddress2 other)
    {
	// Only the first address is filtered, as accepts filters only norm.
	for (int i = 0; i < ranges.length; i++)
	    if (matches(address.asInt(), ranges[i]))
		return true;
	return false;
    }

    private IpRangeSet(long[] ranges)
    {
	this.ranges = ranges;
    }

}
