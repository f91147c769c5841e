/*
 * Base for proxy authenticators, stoppable as a StoppableBase, that exposes the proxy
 * authorization and authenticate header names.
 */
package prirono.platform;

import prirono.HeaderName;
import prirono.HttpResponseHeader;
import prirono.p.cjava.noobfs.AuthenticateException;
import prirono.syncexec2.StoppableBase;

public abstract class ProxyAuthenticator
  extends StoppableBase
{
  public final static HeaderName PROXY_AUTHORIZATION = HeaderName.PROXY_AUTHORIZATION;
  public final static HeaderName PROXY_AUTHENTICATE = HeaderName.PROXY_AUTHENTICATE;
  /**
   * Declared final, so subclasses cannot override it; it returns null whatever the response
   * headers hold.
   */
  public final String authenticate(HttpResponseHeader res)
    throws AuthenticateException
  {
    return null;
  }
}
