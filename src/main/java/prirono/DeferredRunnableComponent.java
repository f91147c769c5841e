/*
 * Holds queued runnables until the component first leaves status 10005, then runs them from the
 * swapStatus override. The queue is also posted to the component at construction. startIfIdle
 * makes that first move to 10000, and schedule wakes the component before queuing.
 */
package prirono;

import prirono.syncexec2.SyncTSComponent;

public class DeferredRunnableComponent extends prirono.syncexec2.LifecycleComponent implements ScheduledConnection
  {private final prirono.syncexec2.RunnableSet runQueue=new prirono.syncexec2.RunnableSet();
  
  @Override
  protected int swapStatus(final int ns)
    {final boolean wasReady=isReady();
    final int state2=super.swapStatus(ns);
    if (!wasReady&&isReady()) runQueue.run();
    return state2;
    }

  public DeferredRunnableComponent (final SyncTSComponent te)
    {super (te);
    post (runQueue);
    statusCode=10005;
    }

  @Override
  public final boolean isReady ()
    {return statusCode!=10005;
    }

  public final void startIfIdle ()
    {if (statusCode==10005)
      swapStatus (10000);
    }

  
  @Override
  public final void schedule (Runnable runnable)
    {component.wake();
    runQueue.addChecked (runnable);
    }

  @Override
  public ConfigElement getEndpoint(){
    return null;
	}
  }
