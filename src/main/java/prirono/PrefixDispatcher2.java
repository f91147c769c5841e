/*
 * Shares one datagram socket among consumers by a two-byte prefix at the start of each datagram. A
 * negative prefix -n selects slot n of the slots table; any other prefix, or one past the table,
 * goes to slot 0, the catch-all. register and unregister change the table under lock, while
 * onResult reads it without the lock through one read of the array reference. The socket is either
 * passed in or created by run from a factory. run is also called back when the socket connects or
 * shuts down, and the dispatcher shuts down once the table is empty and the socket's getAvailable
 * delay has passed.
 */
package prirono;

import prirono.syncexec2.ShutdownState;
import prirono.syncexec2.Status;
import prirono.syncexec2.StatusFactory;
import prirono.util.BufferEmptyException;
import prirono.util.DurationFormatter;
import prirono.util.OctoBuffer;

/**
 * A {@link PrefixDispatcher2} carries any number of subsystem dispatchers.
 * On receipt of a datagram, the dispatcher extracts the prefix to select
 * the appropriate dispatcher and hands the datagram on to it.
 */
public final class PrefixDispatcher2 extends DeferredRunnableComponent implements ResultListener,Runnable
 {
  /**
   * Underlying datagram socket that the dispatcher listens on.
   */
  DatagramSocketBase listener=null;
  /**
   * Grown on demand by register; slotLimit caps its size and drops to 65537 minus the catch-all
   * prefix while slot 0 is bound.
   */
  private DatagramSocketBase[] slots=new DatagramSocketBase[4];
  private int slotLimit=65535;
  private final Monitor lock=Monitor.create(this);
  /**
   * For an unbound prefix whose unsigned value is at or above this, a datagram with data gets a
   * reply built from the prefix instead of being discarded; unregister lowers it.
   */
  private int reservedFrom=65533;
  public final Runnable flushTask=new LingerAbortTask(this);
  private final SocketSystem config;
  private final AbstractStreamFactory name;
  private final boolean attached;

  boolean register(int prefix,DatagramSocketBase consumer,int reason)
   {
    boolean registered=false;
    if (!isRunning())
     {
      Logger.logLevel("Attempt to register in shut-down dispatcher for "+name,5,"socksys");
     }
    else
     {
      int errorLevel;
      // Reason 4 only works on a dispatcher built on an existing socket; on one built from a
      // factory it fails without logging.
      if (reason==4)
       {
        if (!attached)
         {
          return registered;
         }
        errorLevel=15;
       }
      else
       {
        errorLevel=12;
       }

      String describeSlot="";
      if (prefix<0)
       {
        final int index=-prefix;
        synchronized (lock)
         {
          if (index>=slots.length)
           {
            // Grows by a quarter, so index 10 gives 13 slots, capped at slotLimit; if the cap
            // still leaves no room, the index is reserved and registration fails.
            int newSize=(index+1)*5/4;
            if (newSize>slotLimit)
             {
              newSize=slotLimit;
             }
            if (index>=newSize)
             {
              Logger.logLevel("Cannot register "+name+"["+prefix+"] -- used by grid",errorLevel,"socksys");
              return registered;
             }
            final DatagramSocketBase[] larger=new DatagramSocketBase[newSize];
            for (int i=0; i<slots.length; i++)
             {
              larger[i]=slots[i];
             }
            slots=larger;
           }
          if (slots[index]!=null)
           {
            // Only reason 5 may replace an existing consumer, and the log then says Re-registered.
            if (reason!=5)
             {
              Logger.logLevel("Cannot register "+name+"["+prefix+"] -- already bound",errorLevel,"socksys");
              return registered;
             }
            describeSlot="Re-";
           }
          slots[index]=consumer;
         } // end lock
       }
      else
       {
        synchronized (lock)
         {
        if (slots[0]!=null)
         {
          if (reason!=5)
           {
            Logger.logLevel("Cannot register "+name+"[<"+prefix+"] -- already bound",errorLevel,"socksys");
            return registered;
           }
          describeSlot="Re-";
         }
        // A catch-all prefix p shrinks the table to 65537-p slots, so prefix 100 allows indexes up
        // to 65436; a consumer bound above the new limit makes registration fail and restores the
        // default limit.
        slotLimit=65537-prefix;
        if (slots.length>slotLimit)
         {
          for (int n=slotLimit; n<slots.length; n++)
           {
            if (slots[n]!=null)
             {
              slotLimit=65535;
              Logger.logLevel("Cannot register "+name+"[<"+prefix+"] -- ["+(-n)+"] already bound",errorLevel,"socksys");
              return registered;
             }
           }
          final DatagramSocketBase[] smaller=new DatagramSocketBase[slotLimit];
          for (int i=0; i<slotLimit; i++)
           {
            smaller[i]=slots[i];
           }
          slots=smaller;
         }
        slots[0]=consumer;
         } // end lock
       }

      if (config.config.logEnabled)
       {
        Logger.logLevel(describeSlot+"Registered prefix "+prefix+" on "+name,15,"socksys");
       }

      consumer.attachTo(this,"prefixgram");
      registered=true;
     }
    return registered;
   }

  @Override
public void onResult(final ReceivedDatagram datagram)
   {
    short prefix;
    try
     {
      prefix=datagram.getDataView().readShort2();
     }
    catch(final BufferEmptyException ex)
     {
      if (config.config.logEnabled)
       {
        Logger.logWithSource("Dropping "+datagram+": Too short for prefix "+datagram.getDataView().size(),null,15,"socksys"); //$NON-NLS-1$
       }
      datagram.recycle();
      return;
     }

    final DatagramSocketBase target;
    // One read of the array reference, so a resize in register running at the same time cannot mix
    // old and new tables.
    final DatagramSocketBase[] slotsNow=slots;
    final int index=-prefix;
    // A non-negative prefix, or one past the table, goes to slot 0: the prefix is pushed back onto
    // the data and zeroed so it is not appended again below.
    if ((index<=0)||(index>=slotsNow.length))
     {
      target=slotsNow[0];
      if (target!=null)
       {
        datagram.getDataView().prependShort(prefix);
        prefix=0;
       }
     }
    else
     {
      target=slotsNow[index];
     }

    if (target==null)
     {
      // Example: prefix -3 is 65533 unsigned, which at the initial reservedFrom of 65533 is not
      // silently dropped. An empty datagram is then dropped; any other has its buffer cut to the
      // prefix alone and passed to parse before recycling.
      if ((0xFFFF&prefix)<reservedFrom)
       {
        if (config.config.logEnabled)
         {
          Logger.logDetailed("Discarding "+datagram+": No gridgram listener; prefix = "+prefix,null,15,"socksys","Discarding/no gridlistener"); //$NON-NLS-1$
         }
        datagram.recycle();
       }
      else
       if (datagram.getDataView().isEmpty())
        {
         if (config.config.logEnabled)
          {
           Logger.logAt("Discarding RESET "+datagram+": No listener on prefix "+prefix,15,"socksys"); //$NON-NLS-1$
          }
         datagram.recycle();
        }
       else
        {
         if (config.config.logEnabled)
          {
           Logger.logWithSource("Rejecting "+datagram+": No listener on prefix "+prefix,null,15,"socksys"); //$NON-NLS-1$
          }
         final OctoBuffer b=datagram.getDataView();
         b.reset();
         b.appendShort(prefix);
         datagram.parse(b);
         datagram.recycle();
        }
     }
    else
     {
      if (prefix!=0)
       {
        // A slot consumer gets the prefix appended to its payload buffer.
        datagram.payloadBuffer.appendShort(prefix);
       }
      datagram.protocol=target;
      datagram.cachedKey=null;
      datagram.attach(target);
     }
   }

  private boolean tryShutdown(final boolean graceful)
   {
    boolean shut=false;
    // Takes config.datagramStreams and then lock; a graceful shutdown gives up while any slot is
    // bound.
    synchronized(config.datagramStreams)
     {
      synchronized(lock)
       {
        if (graceful)
         {
          for (int i=0; i<slots.length; i++)
           {
            if (slots[i]!=null)
             {
              return shut;
             }
           }
         }
       }
      if (graceful)
       {
        // If the socket reports a positive delay, flushTask retries after it and nothing shuts
        // down now.
        final int delay=listener.getAvailable(component.currentTime());
        if (delay>0)
         {
          if (config.config.logEnabled)
           {
            Logger.logLevel("Prefixgrams on "+name+" may shut down in "+DurationFormatter.formatDuration(delay),15,"socksys");
           }
          component.scheduleAfterDelay(delay,flushTask);
          return shut;
         }
       }

      // The registry entry is removed only if it still names this dispatcher.
      if (config.prefixes.get(name)==this)
       {
        config.prefixes.remove(name);
       }
      statusCode=10007;
      if (listener!=null)
       {
        listener.requestShutdown();
       }
      shut=true;
     }
    return shut;
   }

  void unregister(final int prefix,final DatagramSocketBase consumer)
   {
    if (config.config.logEnabled)
     {
      Logger.logLevel("Unregistering prefix "+prefix+" on "+name,15,"socksys");
     }

    final int index;
    // Mirrors register: non-negative prefixes live in slot 0.
    if (prefix>=0)
     {
      index=0;
     }
    else
     {
      index=-prefix;
     }

    synchronized(lock)
     {
      if ((index<0)||(index>=slots.length))
       {
        return;
       }
      // A different consumer in the slot is left in place.
      if (slots[index]!=consumer)
       {
        if (config.config.logEnabled)
         {
          Logger.logLevel(consumer+" wants to unregister, but we have "+slots[index],138,"socksys"); //$NON-NLS-1$
         }
        return;
       }
      if (index==0)
       {
        // Since slotLimit was 65537-p, this sets reservedFrom back to the catch-all prefix p
        // before the limit returns to 65535.
        reservedFrom=65537-slotLimit;
       }
      else
       if (reservedFrom>(prefix&0xFFFF))
        {
         reservedFrom=prefix&0xFFFF;
        }
      slots[index]=null;
      if (index==0)
       {
        slotLimit=65535;
       }
      // Shutdown is scheduled only when no slot is bound after the removal.
      for (int slot=0; slot<slots.length; slot++)
       {
        if (slots[slot]!=null)
         {
          return;
         }
       }
     }
    component.scheduleMT(flushTask);
   }

  PrefixDispatcher2(final NetContext context,final DatagramSocketBase prototype)
   {
    super(context.component);
    config=context.owner;
    name=prototype.getEndpoint2();
    listener=prototype;
    attached=true;
    prototype.setListener(this);
    addChildTask(listener);
    listener.addCompletion(this);
    listener.whenConnected(this);
   }

  PrefixDispatcher2(final NetContext context,final AbstractStreamFactory prot)
   {
    super(context.component);
    config=context.owner;
    name=prot;
    attached=false;
    component.scheduleMT(this);
   }

  @Override
public void run()
   {
    // The first call, on a factory-built dispatcher, creates the socket and subscribes this as its
    // completion and connect listener; later calls are those callbacks.
    if (listener==null)
     {
      listener=name.createWithSettings(component.getClockTimer(),this);
      addChildTask(listener);
      listener.addCompletion(this);
      listener.whenConnected(this);
     }
    else
    // Listener has connected or been shut down
     if (isRunning())
      {
       if (listener.isShutdown())
        {
         takeOverStatus((ShutdownState)listener,"prefixgram-base");
        }
       else
        if (listener.isRunning())
         {
          // Once the socket runs, every consumer bound so far is attached again.
          startIfIdle();
          final DatagramSocketBase[] slotsNow=slots;
          for (int i=0; i<slotsNow.length; i++)
           {
            final DatagramSocketBase u=slotsNow[i];
            if (u==null)
             {
              continue;
             }
            u.attachTo(this,"prefixgram");
           }
         }
      }
   }

  @Override
protected Object transformStatus(final int mode,final Object status)
   {
    // Forced path: the pending flush is cancelled, the graceful checks are skipped, then every
    // bound consumer is told with a status naming this context.
    component.unschedule(flushTask);
    tryShutdown(false);
    Logger.logLevel("Prefixgrams on "+name+" shuts down with "+status,15,"socksys");
    Object r=super.transformStatus(mode,status);
    setStatus(mode,r);

    final Status shutdownStatus=StatusFactory.fromContextNamed(this,"prefixgram"); //$NON-NLS-1$
    for (int i=0; i<slots.length; i++)
     {
      final DatagramSocketBase u=slots[i];
      if (u==null)
       {
        continue;
       }
      u.notifyShutdown(shutdownStatus);
     }

    return r;
   }

  static boolean tryShutdownOf(final PrefixDispatcher2 dispatcher,final boolean graceful)
   {
    return dispatcher.tryShutdown(graceful);
   }

  static boolean checkIndex(final PrefixDispatcher2 dispatcher,final int slot)
   {
    return dispatcher.shutdownWithCode(slot);
   }
 }
