/*
 * Tracks the dispatchers examining proxies from one source and decides whether a new proxy
 * endpoint is examined now, skipped or put off. onInit attaches a listener to the source and posts
 * an ExamineTask there. Package-level static accessors expose the counters, the delay set, the
 * callback and the policy to other classes in the package. examineOrDelay returns true when no
 * examination should start: when the dispatchers are saturated, or when at least three are counted
 * as examined. In the second case the endpoint is saved and the retry delay grows.
 */
package prirono;

import prirono.collect.util.HashObjectSet;
import prirono.collect.util.IIterator;
import prirono.util.xml.XmlElement;

public final class TcpProxyExaminer extends prirono.syncexec2.RunnableComponent implements ConfigSource
  {private final Component proxySource;
  private final IpAddress2 examinationPolicy;
  /**
   * Keys are ProtocolConstants2 dispatchers; getEntries copies them into an array.
   */
  private final HashObjectSet activeDispatchers = new HashObjectSet();
  private final ScheduledRunnable callback;
  /**
   * retryDelay starts at 1 and rises by one for each endpoint put off.
   */
  private int examinedCount,retryDelay=1;
  /**
   * Endpoints put off by examineOrDelay.
   */
  private final HashObjectSet delayedProxies = new HashObjectSet();
  
  private boolean examineOrDelay(final EndPoint sh) {
    if (isSaturated()) {
      if(ProxyExaminer2.isDebugMode())
        Logger.logLevel("Skips examination of "
            + proxySource.getName()
            + " proxy with ipp "
            + sh,15,"pe.TcpExS");
      return true;
    }
    if(examinedCount>=3) {
      if(ProxyExaminer2.isDebugMode()) {
        Logger.logLevel("Delayes examination of "
            + proxySource.getName()
            + " proxy with ipp "
            + sh,15,"pe.TcpExS");
      }
      delayedProxies.add(sh);
      retryDelay++;
      return true;
    }
    return false;
    }
  
  /**
   * Scans the dispatchers in set order. One supporting 6 or 7 without 16 saturates at once.
   * Otherwise it counts dispatchers with 6 or 7, and those with 0, with or without 16, and reports
   * saturation when the total reaches two. One dual-stack and one plain 0 dispatcher give true; a
   * single dispatcher gives true only when it supports 6 or 7 without 16.
   */
  private boolean isSaturated() {
    boolean result = false;
    int dentries = 0;
    int fail = 0;
    int dualStack=0;
    final ProtocolConstants2[] dis = getEntries();
    for (int i = 0; i < dis.length; i++) {
      if(dis[i].supports(6)
          ||dis[i].supports(7)) {
        if(!dis[i].supports(16))
          return true;
        fail++;
      } else if(dis[i].supports(0))
          if(dis[i].supports(16)) dualStack++;
          else dentries++;
      if (fail + dentries+dualStack >= 2) {
        result = true;
        break;
      }
    }
    return result;
  }

  @Override
  protected void onInit()
    {proxySource.attach (listener);
    proxySource.post (new ExamineTask(this));    
    }

  @Override
  public ProtocolConstants2[] getEntries ()
    {final ProtocolConstants2 [] dis=new ProtocolConstants2[activeDispatchers.size()];
    activeDispatchers.keys(dis);
    return dis;
    }

  /**
   * Returns the first non-null config met while iterating the dispatchers, or null if none has
   * one.
   */
  @Override
  public XmlElement toXml ()
    {final IIterator dis=activeDispatchers.mapIterator();
    while (dis.hasNext2())
      {final ProtocolConstants2 d=(ProtocolConstants2)dis.next();
      if (d.getConfig()!=null)
        return d.getConfig();
      }
    return null;
    }
     
  private final Event listener=new ProxyAddedListener(this);
  
  TcpProxyExaminer (final Component src, final IpAddress2 policy, final ScheduledRunnable isExamineEnabled)
    {super (src.getComponent());
    proxySource=src;
    examinationPolicy=policy;
    callback=isExamineEnabled;
    }


  static boolean tryExamine (final TcpProxyExaminer examiner, final prirono.syncexec2.ShutdownRegistry registry)
    {return examiner.addHandlerTask (registry);
    }


  static void setExaminedCount (final TcpProxyExaminer examinationTask, final int i)
    {examinationTask.examinedCount=i;
    }


  static int getExaminedCount (final TcpProxyExaminer examiner)
    {return examiner.examinedCount;
    }


  static HashObjectSet getDelayedProxies (final TcpProxyExaminer examiner)
    {return examiner.delayedProxies;
    }


  static ScheduledRunnable getCallback (final TcpProxyExaminer examiner)
    {return examiner.callback;
    }


  static int getRetryDelay (final TcpProxyExaminer examiner)
    {return examiner.retryDelay;
    }


  static void setRetryDelay (final TcpProxyExaminer examiner, final int i)
    {examiner.retryDelay=i;
    }


  static Event getListener (final TcpProxyExaminer examiner)
    {return examiner.listener;
    }


  static Component getProxySource (final TcpProxyExaminer examiner)
    {return examiner.proxySource;
    }


  static IpAddress2 getPolicy (final TcpProxyExaminer examiner)
    {return examiner.examinationPolicy;
    }


  static void registerGroup (final TcpProxyExaminer examiner, final TcpConnectionGroup group)
    {examiner.registerTask (group);
    }

  static HashObjectSet getDispatcherSet (final TcpProxyExaminer examiner)
    {return examiner.activeDispatchers;
    }


  static boolean examineHelper (final TcpProxyExaminer examiner, final EndPoint address)
    {return examiner.examineOrDelay (address);
    }


  static boolean isSaturatedFor (final TcpProxyExaminer examiner, final int portSuffix)
    {return examiner.shutdownWithCode (portSuffix);
    }
  
  }
