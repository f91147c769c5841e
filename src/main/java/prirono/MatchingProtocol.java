package prirono;

/**
 * A property key which applies to {@link ProtocolTransport} elements only.
 */
public final class MatchingProtocol extends PropertyKey
{
    MatchingProtocol(String key, int legacy)
    {
        super(key, legacy);
    }

    @Override
    public boolean appliesTo(ConfigElement _object)
    {
        // The key applies only to ProtocolTransport elements; it does not apply to any other
        // element.
        return (_object instanceof prirono.ProtocolTransport);
    }
}
