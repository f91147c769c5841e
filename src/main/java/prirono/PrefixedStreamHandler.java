package prirono;

/**
 * Listener for the streams of one prefix route. Its endpoint is the route; setRoute replaces it
 * once the dispatcher has chosen the prefix of a dynamic (99999) route.
 */
final class PrefixedStreamHandler extends ReceiverTransport
{
    private ComponentRoute route;

    // The prefixes are registered by the caller, which reads back the chosen one from the array.
    PrefixedStreamHandler(ComponentRoute route, NetContext context, ComponentRoute address, int[] prefixes)
    {
        super(context, address);
        this.route = route;
    }

    void setRoute(ComponentRoute route)
    {
        this.route = route;
    }

    @Override
    public ConfigElement getEndpoint()
    {
        return route;
    }
}
