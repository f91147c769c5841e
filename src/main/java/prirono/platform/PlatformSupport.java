/*
 * Platform services: a proxy authenticator, and host name resolution to addresses, which may throw
 * UnknownHostException.
 */
package prirono.platform;

import java.net.UnknownHostException;

import prirono.IpAddress2;

public interface PlatformSupport
{
  public abstract ProxyAuthenticator getAuthenticator();
  public abstract IpAddress2[] resolveHost(String host) throws UnknownHostException;
}
