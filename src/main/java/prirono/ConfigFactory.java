package prirono;

import prirono.platform.Platform;
import prirono.platform.PlatformApi;
import prirono.util.xml.XmlElement;
import prirono.util.xml.XmlNode;

/**
 * Holds the process-wide default application object. It is built on first use from an empty
 * configuration, the current platform and the socket factories that SocketFactories picks.
 */
public final class ConfigFactory
{
    private static final Monitor lock = Monitor.create("ConfigFactory");
    private static HostResolver2 instance;

    public static HostResolver2 getDefault()
    {
        synchronized (lock)
        {
            if (instance == null)
            {
                PlatformApi platform = Platform.get();
                XmlElement config = new XmlNode("config");
                instance = new ClientApp(null, null, null, config, null, false, new Hub(), platform,
                    SocketFactories.createTcp(config), SocketFactories.createUdp(config, 0),
                    platform, platform, null, null);
            }
            return instance;
        }
    }
}
