/*
 * A timed operation that registers with a CounterSystem as a collector on start and writes
 * counters to a MessageListener. When enabled, each shared counter is sent with the lowest and
 * highest value seen since its last report, kept in a TimestampTable. The static helpers give the
 * task classes access to its fields.
 */
package prirono;

import prirono.collect.util.HashObjectSet;
import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.TimedOperation;

public final class TimestampTracker extends TimedOperation
 {
  private long firstStamp;
  private long lastStamp;
  private TimestampTable history;
  private ConfigMap pending;
  private HashObjectSet seenIds;
  private final Runnable tick=new DispatchTask2(this);
  private CounterSystem source;
  private ConnectionObserver sink;
  private boolean enabled3;

  public TimestampTracker(final SyncTSComponent component,final boolean enabled,final CounterSystem aSource,final ConnectionObserver aSink)
   {
    super(component);
    source=aSource;
    sink=aSink;
    enabled3=enabled;
   }

  @Override
public void onStart()
   {
    if (enabled3)
     {
      // Without enabled the table stays null, and null is what addCollector receives.
      history=new TimestampTable(source);
     }
    source.addCollector(this,history);
    runImmediately(new DispatchTask2(this));

    // Both stamps begin at the same start time.
    lastStamp=firstStamp=component.now();
   }

  private void writeItem(final MessageListener frameSink,final CounterSetter counter)
   {
    if ((counter instanceof SharedCounter)&&(enabled3))
     {
      final SharedCounter shared=(SharedCounter)counter;
      // Long.MIN_VALUE or index -1 marks a counter with no value or no table row; such counters
      // fall back to their own writeTo.
      if ((shared.value!=Long.MIN_VALUE)&&(shared.index!=-1))
       {
        frameSink.onMessage(counter.target,new ReadableBuffer(counter.flags,history.minValues[shared.index],history.maxValues[shared.index],shared.value));
        // Min and max restart at the value just sent, so the next report covers only later
        // changes: sending 5 with range 2..9 leaves both at 5.
        history.minValues[shared.index]=history.maxValues[shared.index]=shared.value;
        return;
       }
     }
    counter.writeTo(frameSink);
   }

  static TimestampTable getHistory(final TimestampTracker tracker)
   {
    return tracker.history;
   }

  static ConfigMap getPending(final TimestampTracker tracker)
   {
    return tracker.pending;
   }

  static ConnectionObserver getSink(final TimestampTracker tracker)
   {
    return tracker.sink;
   }

  static void forwardItem(final TimestampTracker tracker,final MessageListener frameSink,final CounterSetter counter)
   {
    tracker.writeItem(frameSink,counter);
   }

  static void setSeenIds(final TimestampTracker tracker,final HashObjectSet ids)
   {
    tracker.seenIds=ids;
  
   }

  static CounterSystem getSource(final TimestampTracker tracker)
   {
    return tracker.source;
   }

  static HashObjectSet getSeenIds(final TimestampTracker tracker)
   {
    return tracker.seenIds;
   }

  static void setPending(final TimestampTracker tracker,final ConfigMap r)
   {
    tracker.pending=r;
  
   }
 }
