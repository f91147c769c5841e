package prirono;

/**
 * Represents a creator of connections through which Prirono implementations
 * may communicate.
 */
public interface Connector3
{
    /**
     * Resolves a host query.
     *
     * @param q the host query; what we want to connect to
     * @return the result of the resolution
     */
    ServiceHandle resolve(HostResolver2 q);
}
