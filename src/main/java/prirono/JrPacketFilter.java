package prirono;

/**
 * A boolean key that applies to prefixed stream routes only.
 */
public class JrPacketFilter extends BooleanParam
{
    JrPacketFilter(String name, int id)
    {
        super(name, id);
    }

    @Override
    public boolean appliesTo(ConfigElement destination)
    {
        return destination instanceof PrefixStreamType;
    }
}
