/*
 * Address sequence with exactly one entry: any index returns the owner element and the owner's
 * server id.
 */
package prirono;

public class SingleSourceInfo
    extends AddressSequence
{
    final ConfigElement owner;

    SingleSourceInfo(ConfigElement p_owner)
    {
        super();
        owner = p_owner;
    }

    public AddressList getAt(int j)
    {
        return owner;
    }

    public int size()
    {
        return 1;
    }

    public String toStringAt(int j)
    {
        return owner.getServerIdOrDefault();
    }
}
