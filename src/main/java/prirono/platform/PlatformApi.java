/*
 * Declares the services a platform implementation supplies: connection and stream factories built
 * from an XmlElement request, host resolution, proxy authentication, sleep and timing, identity
 * and version, resource limits, and thread and profiling state. It also joins the component
 * factory, host resolver, support, provider and marker interfaces, so one object fills all of
 * those roles.
 */
package prirono.platform;

import java.net.UnknownHostException;

import prirono.BufferException;
import prirono.ComponentFactory2;
import prirono.ComponentProvider;
import prirono.ConnectionFactory;
import prirono.ConnectionFactory5;
import prirono.HostResolver;
import prirono.IpAddress2;
import prirono.MarkerTwo;
import prirono.StreamFactory;
import prirono.util.xml.XmlElement;

public interface PlatformApi
  extends ComponentFactory2, HostResolver, PlatformSupport, ComponentProvider, MarkerTwo
{
  public abstract ConnectionFactory openConnection(XmlElement creq,int n);
  public abstract StreamFactory getStreamFactory(XmlElement creq);
  @Override
  public abstract ProxyAuthenticator getAuthenticator();
  public abstract IpAddress2 toLocal(IpAddress2 addr);
  public abstract void sleep(int delay);
  public abstract void setDebug(boolean val);
  @Override
  public abstract IpAddress2[] resolveHost(String uri) throws UnknownHostException;
  public abstract ConnectionFactory5 getConnectionFactory(XmlElement creq);
  public abstract boolean isSupported();
  public abstract void logSystemState();
  public abstract BufferException getBufferError();
  public abstract boolean hasSockets();
  public abstract String getName();
  public abstract String getVersion();
  public abstract boolean isAndroid();
  public abstract long getTime();
  public abstract String getClockDescription();
  public abstract long getProcessId();
  public abstract long getMaxMemory();
  public abstract int getMaxThreads();
  public abstract void setThreadActive(boolean active);
  public abstract long getNativeThreadId();
  public abstract boolean isProfiling();
  public abstract prirono.MemoryStats memoryStats();
  
}
