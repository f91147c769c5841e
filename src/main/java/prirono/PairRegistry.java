/*
 * Keeps a set of CounterSystem nodes, a set of ResettableComponent databases and one
 * TimestampTracker for each node and database pair, keyed by a KeyValuePair of the two. Adding or
 * removing a node first takes a snapshot of the databases under the monitor. It then creates or
 * stops a tracker for each pair outside the monitor, so trackers are started and stopped without
 * the lock held.
 */
package prirono;

import prirono.collect.util.HashMap;
import prirono.collect.util.HashObjectSet;
import prirono.syncexec2.SyncStatus;
import prirono.util.KeyValuePair;

public final class PairRegistry {
  private final Monitor                  lock  = Monitor.create
  (this);

  private final HashObjectSet nodes =
      new HashObjectSet();
  private final HashObjectSet        databases =
      new HashObjectSet();

  private final HashMap            sessions =
      new HashMap();

  private void addPair(CounterSystem octoIntercomComponent,
                       ResettableComponent       subStatsProvider)  {
    boolean register;

    // The tracker is built before locking; if the node or the database has gone in the meantime,
    // it is stopped at once instead of being stored.
    TimestampTracker session =
        new TimestampTracker
        (octoIntercomComponent.component, false,
         octoIntercomComponent, subStatsProvider.buffer);
    synchronized (lock) {
      if (nodes.containsKey(octoIntercomComponent) && databases.containsKey
          (subStatsProvider)) {
        sessions.put(new KeyValuePair
                                    (octoIntercomComponent, subStatsProvider), session);
        register = true;
      } else {
        Logger.logLevel((Object) ("We should no longer add this pair, should be rare: " +
            octoIntercomComponent + " and " +
                subStatsProvider), 138,"CSDatabase");
        register = false;
      }
    }

    // Starting or stopping happens only after the lock is released.
    if (register) {
      session.start();
    } else {
      session.register(SyncStatus.STOP_CALLED);
    }
  }

  private void removePair(
          CounterSystem octoIntercomComponent, ResettableComponent subStatsProvider) {
    TimestampTracker entry =
        takePair(octoIntercomComponent, subStatsProvider);
    if (entry != null) {
      entry.register(SyncStatus.STOP_CALLED);
    } else {
      Logger.logLevel((Object) (
 "Could not remove pair, should be rare: " + octoIntercomComponent + " , " +
          subStatsProvider), 138,"CSDatabase");
    }
  }

  void addNode(CounterSystem comp) {
    Object[] snapshot;
    synchronized (lock) {
      // The add sits inside the assertion call but always runs, because Java evaluates the
      // argument before the call; adding a node twice fails the assertion.
      Assert.checkAssertion(nodes.add(comp));
      snapshot = databases.keys();
    }
    comp.component.ensureWorkingThread();
    for (int i = 0; i < snapshot.length; i++) {
      addPair(comp,
                      (ResettableComponent)snapshot[
											     i]);
  } }

  void removeNode(CounterSystem comp) {
    Object[] snapshot;
    synchronized (lock) {
      Assert.checkAssertion(nodes.remove(comp));
      snapshot = databases.keys();
    }
    comp.component.ensureWorkingThread();
    for (int i = 0; i < snapshot.length; i++) {
      removePair(comp, (ResettableComponent)snapshot[
										     i]);
  }}

  private TimestampTracker takePair(CounterSystem component,
                                  ResettableComponent      uiSource) {
    // Removing under the lock hands the tracker to exactly one caller; null means no tracker was
    // stored for the pair.
    synchronized (lock) {
      return (TimestampTracker)sessions
          .remove(
      new KeyValuePair(component, uiSource));
    }
  }


  /** Puts value into map under name, or, when name is taken, under the first free name with a
   * numbered base ("name#1", "name#2", ...), and returns the name used. */
  QualifiedName putUnique(HashMap map, QualifiedName name, Object value) {
    // Each candidate is built from the original name, so if name and the #1 form are both taken,
    // the loop stops at i = 2 and stores under the #2 form.
    QualifiedName unique = name;
    for (int i = 1; map.containsKey(unique); i++) {
      unique = name.withBase("#" + i);
    }
    map.put(unique, value);
    return unique;
  }

}
