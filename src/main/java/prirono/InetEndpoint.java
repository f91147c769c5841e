package prirono;

/**
 * An IP address and a port to bind or send to.
 */
public final class InetEndpoint
{
    private final IpAddress ip;
    private final int port;

    public InetEndpoint(IpAddress ip, int port)
    {
        this.ip = ip;
        this.port = port;
    }

    public IpAddress getIp()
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
