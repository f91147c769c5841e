/*
 * Interface for turning a hostname into addresses, failing with UnknownHostException.
 */
package prirono;

import java.net.UnknownHostException;

public interface HostResolver {
  /**
   * Resolve the hostname.
   */
  public IpAddress2[] resolveHost(final String hostname) throws UnknownHostException;
}
