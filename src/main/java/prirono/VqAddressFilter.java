package prirono;

/**
 * A boolean key that applies to UDP addresses only.
 */
public class VqAddressFilter extends BooleanParam
{
    VqAddressFilter(String name, int id)
    {
        super(name, id);
    }

    @Override
    public boolean appliesTo(ConfigElement destination)
    {
        return destination instanceof UdpAddress;
    }
}
