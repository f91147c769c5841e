/*
 * Turns a running byte total into a rate. scheduleAt passes the increase since the last total to
 * scheduleEvery, which records it in a RateSampler, times eight in bit mode, and publishes the
 * sampled rate to a SharedCounter. The wakeup task is added to the RequestTracker at construction
 * and removed when register hands the status to the counter.
 */
package prirono;

import prirono.syncexec2.CompletableBase;
import prirono.syncexec2.SyncStatus;
import prirono.util.RateSampler;

/**
 * Samples the rate of the recorded amounts and passes the current rate
 * on to a {@link SharedCounter}.
 */
public final class BandwidthLimiter extends CompletableBase implements Schedulable
 {
  private long consumed=0;
  private final Runnable wakeup=new WakeupTask(this);
  private RateSampler limiter;
  private SharedCounter sink;
  private boolean bitMode;
  private RequestTracker scheduler;

  @Override
public void scheduleEvery(final long args)
   {
    // Added before the sign check, so consumed follows the total even when a drop resets the
    // sampler.
    consumed+=args;
    if (args<0)
     {
      limiter.reset();
     }
    else
     {
      sink.scheduleAt(limiter.currentRate());
      limiter.recordNow(bitMode?args<<3:args);
      sink.scheduleAt(limiter.currentRate());
     }
   }

  BandwidthLimiter(final RequestTracker tracker,final SharedCounter count,final int minBucketSize,final int maxPeriods,final boolean bandwidth,final TimeSource3 timeSource)
   {
    limiter=new RateSampler(timeSource,32,minBucketSize,maxPeriods);
    sink=count;
    bitMode=bandwidth;
    scheduler=tracker;
    scheduler.addCallback(wakeup);
   }

  @Override
public void register(final SyncStatus status)
   {
    sink.register(status);
    scheduler.removeCallback(wakeup);
   }

  static SharedCounter getSink(final BandwidthLimiter owner)
   {
    return owner.sink;
   }

  static RateSampler getLimiter(final BandwidthLimiter owner)
   {
    return owner.limiter;
   }

  @Override
public void scheduleAt(final long args)
   {
    // With consumed at 600, scheduleAt(1000) records 400 and leaves consumed at 1000.
    scheduleEvery(args-consumed);
   }
 }
