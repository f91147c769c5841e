package prirono.config;

import prirono.ConnectionFactory5;
import prirono.Connector2;
import prirono.platform.Platform;

/**
 * Process-wide settings that come from the platform: the proxy connection factory and the socket
 * limit.
 */
public final class GlobalConfig
{
  private static final GlobalConfig instance = new GlobalConfig();

  public static GlobalConfig getInstance()
  {
    return instance;
  }

  /**
   * Null when the platform offers no proxy factory for these settings.
   */
  public ConnectionFactory5 getProxyFactory(Connector2 settings)
  {
    return Platform.get().getConnectionFactory(settings.getConfig());
  }

  /**
   * Zero or less means no limit.
   */
  public int getLimit()
  {
    return Platform.get().getMaxThreads();
  }
}
