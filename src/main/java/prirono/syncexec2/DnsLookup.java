/*
 * Resolves a mixed collection of hosts, URLs, endpoints and addresses to IP addresses as a
 * component operation. The constructor sorts the input: endpoints, IpAddress2 values and parsable
 * literals go straight into resolved, and the remaining host strings are queued in unresolved.
 * onInit then starts a DnsLookupOperation for that queue, with a MapMergeTask as its completion.
 * The static accessors and completeLookup give package code access to the maps and to finishing.
 * Finishing shuts down with 40001 when anything resolved and 40017 otherwise; results are then
 * read with lookup, getFirstResult or collectResults.
 */
package prirono.syncexec2;

import prirono.Assert;
import prirono.EndPoint;
import prirono.HostPort;
import prirono.IpAddress;
import prirono.IpAddress2;
import prirono.Logger;
import prirono.Marker4;
import prirono.Url;
import prirono.collect.util.CircularArrayList;
import prirono.collect.util.Collection;
import prirono.collect.util.HashMap;
import prirono.collect.util.HashObjectSet;
import prirono.collect.util.IIterator;
import prirono.collect.util.IMapIterator;
import prirono.collect.util.PooledLinkedList;
import prirono.collect.util.SingletonCollection;
import prirono.util.ChainedException;

/**
 * An encapsulated, asynchronous lookup of a set of mappings between strings and IP addresses.
 *
 */
public final class DnsLookup extends RunnableComponent {

  /**
   * Map from an entry to its resolved IP addresses.
   */
  private final HashMap resolved = new HashMap();

  private final HashMap cache = new HashMap();

  /**
   * Host strings still to be looked up. It is null only when the input collection was empty, which
   * onInit treats the same as an empty list.
   */
  private final PooledLinkedList unresolved;

  public IpAddress2[] collectResults() {
    // Collecting into a set drops addresses shared by several entries, so two hosts resolving to
    // the same address yield it once; the order follows the set, not the input.
    final HashObjectSet set = new HashObjectSet();
    final IMapIterator iterator = resolved.mapIterator();
    while (iterator.hasNext2()) {
      final IpAddress2[] addresses = (IpAddress2[]) iterator.nextValue();
      for (int i = 0; i < addresses.length; i++) {
        set.add(addresses[i]);
      }
    }
    final IpAddress2[] objects = new IpAddress2[set.size()];
    set.keys(objects);
    return objects;
  }

  /**
   * Returns the addresses resolved for host.
   * @param host
   * @return An empty array if nothing was resolved for host.
   */
  public IpAddress2[] lookup(final String host) {
    // Keys are the strings given or taken from HostPort and Url inputs, but the EndPoint or
    // IpAddress2 object itself for those inputs.
    final IpAddress2[] ips = (IpAddress2[]) resolved.get(host);
    return ips == null ? new IpAddress2[0] : ips;
  }

  private void finish() {
    // A lookup that resolved nothing finishes with 40017, otherwise with 40001, so a partial
    // result still counts as success.
    if (resolved.isEmpty()) {
      shutdownWithCode(40017);
    } else {
      shutdownWithCode(40001);
    }
  }

  @Override
  protected void onInit() {
    // finish may already have run in the constructor and shut this down; then no lookup is
    // started.
    if (!isShutdown()) {
      if (unresolved == null || unresolved.isEmpty()) {
        finish();
      } else {
        final BlockingOperation operation = new DnsLookupOperation(this, component, "DNSlookup");
        attachWatcher(operation);
        // The completion is added before start so it is in place whenever the operation completes.
        operation.addCompletion(new MapMergeTask(this));
        operation.start();
      }
    }
  }

  public DnsLookup(final SyncTSComponent component, final Collection collection) {
    super(component);
    // An empty input finishes at once with 40017 and leaves unresolved null.
    if (collection.isEmpty()) {
      unresolved = null;
      finish();
    } else {
      unresolved = new PooledLinkedList();
      IIterator iterator = collection.iterator();
      while (iterator.hasNext2()) {
        Object next = iterator.next();
        if (next == null) {
          Logger.logObject("Asked to lookup null address", 5, "DNSlookup");
        } else {
          if (next instanceof HostPort) {
            next = ((HostPort) next).getHost();
          } else if (next instanceof Url) {
            next = ((Url) next).getHost();
          } else if (next instanceof EndPoint) {
            // An EndPoint already carries its addresses and is stored under itself, skipping the
            // lookup.
            resolved.put(next, ((EndPoint) next).getAddress());
            continue;
          } else if (next instanceof IpAddress2) {
            resolved.put(next, new IpAddress2[]{(IpAddress2) next});
            continue;
          } else if (!(next instanceof String)) {
            Logger.logObject("Unsupported type " + next.getClass().getCanonicalName(), 5, "DNSlookup");
            continue;
          }
          final String host = (String) next;
          if (IpAddress.isLiteral(host)) {
            try {
              resolved.put(host, new IpAddress2[]{new IpAddress2(host)});
              continue;
            } catch (ChainedException chainedException) {
              // not a usable literal, so it is looked up instead
            }
          }
          unresolved.add(host);
        }
      }
      // If every entry was resolved or skipped here, the lookup finishes inside the constructor
      // and onInit starts no operation.
      if (unresolved.isEmpty()) {
        finish();
      }
    }
  }

  public DnsLookup(SyncTSComponent component, Object[] input1) {
    this(component, new CircularArrayList(input1, true));
  }

  public DnsLookup(SyncTSComponent component, final String host) {
    this(component, new SingletonCollection(host));
  }

  public DnsLookup(SyncTSComponent component, Marker4 endPoint) {
    this(component, new SingletonCollection(endPoint));
  }

  /**
   * Used by mapMergeTask to complete.
   *
   */
  static void completeLookup(final DnsLookup target) {
    target.finish();
  }

  public IpAddress2 getFirstResult() {
    final IpAddress2 result;
    if (resolved.isEmpty()) {
      result = null;
    } else {
      // Takes the first address of whichever entry the map reports first, which need not be the
      // first input.
      final IpAddress2[] value = (IpAddress2[]) resolved.get(resolved.getFirstKey());
      result = value[0];
      Assert.logAssertion(result != null);
    }
    return result;
  }

  static HashMap getResolved(DnsLookup dnsLookup) {
    return dnsLookup.resolved;
  }

  static HashMap getCache(DnsLookup dnsLookup) {
    return dnsLookup.cache;
  }

  static PooledLinkedList getUnresolved(DnsLookup dnsLookup) {
    return dnsLookup.unresolved;
  }
}
