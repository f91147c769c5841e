/*
 * Supplies the platform services for a plain JVM. It names the platform, resolves host names
 * through InetAddress under a shared monitor, creates proxy lookups and no-op components, sleeps,
 * and reads the time and the clock description from Diagnostics. Capability queries answer with
 * fixed values: no sockets, not Android, not profiling, and -1 for the thread limit, memory limit
 * and process id. Connection and stream factories, buffer errors, local address mapping and memory
 * statistics come back null, and asking for an authenticator throws PrironoException. The
 * no-argument constructor names the platform "java".
 */
package prirono.platform;

import java.net.InetAddress;
import java.net.UnknownHostException;

import prirono.Assert;
import prirono.BufferException;
import prirono.ChannelWriter;
import prirono.ConnectionFactory;
import prirono.ConnectionFactory5;
import prirono.DeferredCloseTask;
import prirono.IpAddress2;
import prirono.Logger;
import prirono.Monitor;
import prirono.NoOpComponent;
import prirono.PrironoException;
import prirono.ProxyLookup;
import prirono.StreamFactory;
import prirono.jvm.Diagnostics;
import prirono.syncexec2.Action;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.xml.XmlElement;

public final class JavaPlatform
  implements PlatformApi
{
  /**
   * Lock held around each InetAddress.getAllByName call, so resolveHost lookups on one instance
   * run one at a time; it is package-private, so other classes in the package can lock on it too.
   */
  final Monitor monitor = Monitor.create("PlatformJava DNS");
  private final String platformName;

  @Override
public void setDebug(boolean val)
  { }
  
  @Override
public ConnectionFactory openConnection(XmlElement creq, int numRedirects)
  {
    return null;
  }

  @Override
public StreamFactory getStreamFactory(XmlElement creq)
  {
    return null;
  }

  @Override
public String getName(){ return platformName; }

  @Override
public boolean hasSockets()
  {
    return false;
  }
  
  @Override
public final int getMaxThreads()
  { return -1; }
  
  @Override
public long getMaxMemory()
  { return -1; }
  
  public JavaPlatform()
  {
    this("java");
  }
  
  @Override
public boolean isSupported()
  {
    return true;
  }
  
  @Override
public void logSystemState()
  {
    Logger.logLevel("Asked to log system state - not implemented on linux",
      15, "PlatJava");
  }
  
  public JavaPlatform(String name)
  {
    platformName=name;
  }
  
  @Override
public ProxyLookup create(SyncTSComponent c, String uri, Runnable rescallback)
  {
    return new DeferredCloseTask(c, uri, rescallback);
  }
  
  @Override
public IpAddress2[] resolveHost(String host) throws UnknownHostException
  {
    InetAddress[] addrs;
    // Only the lookup itself is done under the lock; the result checks and wrapping below run
    // outside it.
    synchronized(monitor)
    {
      addrs = InetAddress.getAllByName(host);
    }
    // Null and empty results both become UnknownHostException, so a returned array always holds at
    // least one address.
    if(addrs == null)
    {
      Logger.logLevel("GetAllByName returned null for host " + host, 5, "PlatJava");
      throw new UnknownHostException("Null array for host "+host);
    }
    if(addrs.length == 0)
      throw new UnknownHostException("Empty array for host "+host);
    // Each InetAddress is wrapped one-to-one in the same order, so for a host with two addresses
    // iga[0] and iga[1] match addrs[0] and addrs[1].
    IpAddress2 iga[] = new IpAddress2[addrs.length];
    for(int x = 0; x < addrs.length; ++x)
      iga[x] = new IpAddress2(addrs[x]);
    return iga;
  }
  
  @Override
public ChannelWriter createComponent(Action action)
  {
    // Dummy component 
    return new NoOpComponent();
  }
  
  @Override
public void sleep(int delay)
  {
    try { Thread.sleep(delay); }
    catch(InterruptedException ex)
    {
      // Restores the interrupt flag before the assertion, so callers further up can still see that
      // the thread was interrupted.
      Thread.currentThread().interrupt();
      Assert.checkAssertion(false, "Got an interrupted exception");
    }
  }
  
  @Override
public boolean isAndroid()
  {
    return false;
  }
  
  @Override
public BufferException getBufferError()
  {
    return null;
  }
  
  @Override
public String getVersion()
  { return ""; }
  
  @Override
public String getClockDescription()
  { return Diagnostics.getClockDescription(); }
  
  @Override
public long getTime()
  { return Diagnostics.getTimeMillis(); }

  @Override
public IpAddress2 toLocal(IpAddress2 connectFrom)
  {
    return null;
  }

  @Override
public long getProcessId()
  { return -1; }

  /**
   * Throws instead of returning, so no ProxyAuthenticator can be obtained on this platform.
   */
  @Override
public ProxyAuthenticator getAuthenticator()
  {
    throw new PrironoException();
  }

  @Override
public ConnectionFactory5 getConnectionFactory(XmlElement creq)
  {
    return null;
  }

  /**
   * A plain JVM has no native thread state to attach or detach.
   */
  @Override
public void setThreadActive(boolean active)
  { }

  /**
   * Reports the Java thread id of the calling thread as its native thread id.
   */
  @Override
public long getNativeThreadId()
  { return Thread.currentThread().getId(); }

  @Override
public boolean isProfiling()
  { return false; }

  /**
   * The JVM's own statistics come from the Diagnostics binding; the platform adds none.
   */
  @Override
public prirono.MemoryStats memoryStats()
  { return null; }
}
