package prirono;

/**
 * An IP address and a port to bind or send to.
 */
public final class InetEndpoint
{
    private final IpAddress2 ip;
    private final int port;

    public InetEndpoint(IpAddress2 ip, int port)
    {
        this.ip = ip;
        this.port = port;
    }

    public IpAddress2 getIp()
    {
        return ip;
    }

    public int getPort()
    {
        return port;
    }

    @Override
    public String toString()
    {
        return ip + ":" + port;
    }
}
