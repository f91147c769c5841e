package prirono;

/**
 * A string key that applies to HTTP addresses only.
 */
public class PacketTypeFilter extends PropertyKey
{
    PacketTypeFilter(String name, int id)
    {
        super(name, id);
    }

    @Override
    public boolean appliesTo(ConfigElement destination)
    {
        return destination instanceof HttpAddress;
    }
}
