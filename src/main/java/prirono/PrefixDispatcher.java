/*
 * Shares one listening session per normalized route among many components that each claim numeric
 * prefixes on it. register finds or creates the dispatcher for a route and claims the prefixes. It
 * rolls back the claims if any fail. run opens the session, tracks its state and attaches every
 * registered component once it is ready. handle answers each accepted connection and hands it to a
 * greeting reader. When the dispatcher shuts down, transformStatus fails all remaining components.
 * Locks are always taken with the registry's prefixStreams first and the private lock second.
 */
package prirono;

import prirono.collect.util.HashMap;
import prirono.syncexec2.BufferedComponent;
import prirono.syncexec2.ShutdownState;
import prirono.syncexec2.Status;
import prirono.syncexec2.StatusFactory;
import prirono.util.OctoBuffer;

public final class PrefixDispatcher
    extends DeferredRunnableComponent
    implements Handler2, Runnable {
  private ComponentRoute address;

  /**
   * Created on the first run and stopped when listeners are drained.
   */
  private ListenerHandler session = null;

  /**
   * Maps each claimed prefix, stored as a Short, to the component that owns it.
   */
  private final HashMap prefixes = new HashMap();
  private final Monitor lock = Monitor.create (this);
  /**
   * Maps an accepted connection's input stream to a port, keyed as in handle; null means no ports
   * are answered.
   */
  private HashMap boundPorts = null;

  private final SocketSystem registry;

  private PrefixDispatcher(final NetContext mu1, final ComponentRoute j) {
    super (mu1.component);
    this.registry = mu1.owner;
    address = j;
    mu1.component.scheduleMT (this);
  }

  private IdleAwareComponent [] drainListeners (final boolean z1) {
    synchronized (registry.prefixStreams) {
      final IdleAwareComponent [] gs;
      synchronized (lock) {
        // With z1 set, listeners are drained only if none are left; otherwise null is returned and
        // nothing changes.
        if (z1 && ! prefixes.isEmpty()) return null;

        gs = new IdleAwareComponent [prefixes.size()];
        prefixes.values (gs);
        prefixes.clear();
      }
      
      // The registry entry is removed only if it still points here, so a newer dispatcher for the
      // same route stays registered.
      if (registry.prefixDispatchers.get (address) == this) {
        registry.prefixDispatchers.remove (address);
      }
      if (session != null) session.requestStop();
      return gs;
    }
  }

  @Override
  public void run() {
    // The first call opens the session and arranges to run again; later calls react to its state.
    if (session == null) {
      session = address.openWithOptions (component.getClockTimer(), this);
      addChildTask (session);

      session.schedule (this);
      session.runOrDefer (this);
    }
    else if (session.isShutdown()) {
      // A failed or ended session passes its shutdown status to this dispatcher.
      takeOverStatus ((ShutdownState)session, "prefixbase");
    }
    else if (session.isReady()) {
      // For a local route, the actual listening address is known only once the session is ready.
      // From then on, the dispatcher is registered under that address.
      if (address != session.getListener() && address.isLocal()) {
        address = session.getListener();
        synchronized (registry.prefixStreams) {
          registry.prefixDispatchers.put (address, this);
        }
      }

      startIfIdle();

      Object [] os;
      synchronized (lock) {
        // The listeners are copied under the lock so attachOrFail runs without holding it.
        os = prefixes.values();
      }
      for (int i = 0;  i < os.length;  i++) {
        ((IdleAwareComponent)os[i]).attachOrFail (this, "prefix", address);
      }
    }
  }

  // Answers a new connection with its bound port, if any, and then
  // waits for its two-byte greeting.

  @Override
  public void handle (final OctoBuffer z1, final PacketBase lw1) {
    int port = -1;
    final HashMap n = boundPorts;
    if (n != null) {
      Object o;
      synchronized (lock) {  o = n.get (lw1.getInputStream());  }
      if (o != null) {
        // The stored Short is widened without sign, so a stored -1 becomes port 65535.
        port = 0xFFFF & ((Short)o).shortValue();
        final OctoBuffer z2 = new OctoBuffer (2);
        z2.appendShort (port);
        // Only a full 2-byte write counts as success.
        if (lw1.writeFrom (z2) != 2) {
          Logger.logLevel ("Couldn't write 2 bytes on " + lw1,
                    138, "socksys");
          // After a short write the route is shut down and no greeting reader is started.
          lw1.requestShutdown();
          return;
        }
      }
    }

    // Reads a 2-byte greeting, giving it 5000 ms if it is not already complete, then passes the
    // connection to ProxyGreetingHandler.
    final BufferedComponent rc1 = new BufferedComponent (lw1, 2);
    rc1.start();
    if (! rc1.isDone()) rc1.scheduleRestart (5000);
    rc1.addCompletion (new ProxyGreetingHandler (this, rc1, lw1, port));
  }

  // Either picks an unused prefix (if i == 99999) or claims the
  // specified prefix.  Returns the prefix, or 88888 if it is
  // unavailable (already taken, too many already claimed, or the
  // dispatcher is shut down).

  private int registerPrefix (final int i, final IdleAwareComponent g,
                           final ShortGenerator ot1) {
    if (! isRunning()) {
      Logger.logLevel ("Attempt to register in shut-down dispatcher for " + address,
                5, "socksys");
      return 88888;
    }

    Short s;
    synchronized (lock) {
      if (i == 99999) {
        // Dynamic requests are refused once 21834 prefixes are in use.
        if (prefixes.size() >= 21834) {
          Logger.logLevel ("Very many prefixes on " + address + 
                    " in use; rejecting new dynamic port request",
                    10, "socksys");
          return 88888;
        }
        int x = ot1.currentValue();
        // Tries values from the generator until one is free; the cap above ensures a free value
        // exists among the 65536 shorts.
        while (true) {
          s = new Short ((short)x);
          if (! prefixes.containsKey (s)) break;
          x = ot1.nextValue();
        }
      }
      else {
        // A fixed prefix is truncated to a short, so i and i + 65536 claim the same entry.
        s = new Short ((short)i);
        if (prefixes.containsKey (s)) {
          Logger.logLevel ("Cannot register " + address + ":" + i + " -- already bound",
                       12, "socksys");
          return 88888;
        }
      }

      prefixes.put (s, g);
    }

    if (registry.config.logEnabled) {
      Logger.logLevel ("Registered stream prefix " + s + " on " + address,
                15, "socksys");
    }

    return s.intValue();
  }

  public void unregisterPrefixes (final int[] is)  {
    for (int i = 0;  i < is.length;  i++) {
      unregisterPrefix (is[i]);
    }
  }

  public void unregisterPrefix (final int i)  {
    synchronized (lock) {
      prefixes.remove (new Short ((short)i));
      // Only when the last prefix is gone is the stream closed by a queued task.
      if (! prefixes.isEmpty()) return;
    }

    component.enqueueImmediate (new StreamCloseTask (this));
  }

  // Registers the given prefixes (99999 picks a free one) with the
  // shared dispatcher for the route; on failure the prefixes already
  // claimed are released again.

  public static void register (final NetContext mu1, final ComponentRoute cr1,
              final int[] is, final IdleAwareComponent g) {
    final SocketSystem b = mu1.owner;
    // Normalized with the FULL rule so equivalent routes find the same dispatcher.
    final ComponentRoute cr2 = cr1.copyWith (NormalizingRule.FULL);

    synchronized (b.prefixStreams) {
      final PrefixDispatcher o1;
      final Object o = b.prefixDispatchers.get (cr2);
      if (o instanceof PrefixDispatcher) {
        o1 = (PrefixDispatcher)o;
      }
      else {
        o1 = new PrefixDispatcher (mu1.root, cr2);
        // Local routes are not registered here; run adds them under the real listening address.
        if (! cr2.isLocal()) {
          b.prefixDispatchers.put (cr2, o1);
        }
      }

      for (int i2 = 0;  i2 < is.length;  i2++) {
        final int r = o1.registerPrefix (is[i2], g, mu1.random);
        if (r == 88888) {
          // Earlier entries that asked for 99999 were already replaced by their assigned prefix,
          // so the rollback frees the right ones. For example, with {99999, 7} and 99999 assigned
          // 120, a failure on 7 releases 120.
          for (int i3 = 0;  i3 < i2;  i3++) {
            o1.unregisterPrefix (is[i3]);
          }
          g.failWithMessage (40106, "Already bound: prefix " + is[i2] + " at " + cr2);
          return;
        }

        if (is[i2] == 99999) is[i2] = r;
      }

      // Only after every prefix is claimed is the component attached and told its prefixes.
      g.attachOrFail (o1, "prefix", o1.address);
      g.post (new ArrayDispatchTask (o1, is));
    }
  }

  @Override
  protected Object transformStatus (final int i, final Object o) {
    // Listeners are taken out before the status changes, so each is failed only once here.
    final IdleAwareComponent [] gs = drainListeners (false);
    final Object o1 = super.transformStatus (i, o);
    setStatus (i, o1);

    if (gs != null && gs.length != 0) {
      final Status rd1 = StatusFactory.fromContextNamed (this, "prefix");
      for (int i2 = 0;  i2 < gs.length;  i2++) {
        // Every drained listener fails with the same status, built from this dispatcher.
        gs[i2].failWith (rd1);
      }
    }

    return o1;
  }

  @Override
  public boolean isReady3() { return true; }

  @Override
  public ConfigElement getEndpoint() { return address; }

  static SocketSystem getRegistry(PrefixDispatcher d) { return d.registry; }
  static ComponentRoute addressOf(PrefixDispatcher d) { return d.address; }
  static Monitor getLock(PrefixDispatcher d) { return d.lock; }
  static HashMap getPrefixes(PrefixDispatcher d) { return d.prefixes; }
}
