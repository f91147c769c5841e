package prirono;

/**
 * Wraps {@link ComponentRoute}s in a {@link StreamPacketProtocol};
 * other elements are returned unchanged.
 */
public class LayerWrapper implements Visitor
{
    LayerWrapper()
    {
    }

    @Override
    public AddressList visit(ConfigElement s)
    {
        // Only ComponentRoutes are wrapped, each visit creating a new StreamPacketProtocol.
        if(s instanceof ComponentRoute)
        {
            return new StreamPacketProtocol((ComponentRoute)s);
        }
        else
        {
            return s;
        }
    }
}
