/*
 * Keeps idle outgoing HTTP connections grouped by route so they can be reused. cache() files a
 * connection under its route, marks this cache as its pool and schedules it on this component with
 * a delay of 300000. take() removes connections from the front of that route's list and clears
 * their pool marker until it finds a running one. The route map is shared by both methods, and
 * take() drops a route's entry once its list is empty. onPrepare empties the map and completes
 * every connection still cached.
 */
package prirono;

import prirono.collect.util.HashMap;
import prirono.syncexec2.SyncTSComponent;

/**
 * A cache for reusing outgoing http connections.
 */
public final class ConnectionCache extends prirono.syncexec2.RunnableComponent {
    /**
     * Maps each route to its idle connections, oldest first, because cache() appends and take()
     * removes from the front.
     */
    final HashMap cachedConnections = new HashMap();
    final prirono.collect.util.ExpiringMap2 pool;
    final prirono.util.OctoBuffer buffer = new prirono.util.OctoBuffer(8000);

    public ConnectionCache(SyncTSComponent parent) {
        super(parent);
        parent.attach((prirono.syncexec2.Operation) this);
        pool = new prirono.collect.util.ExpiringMap2(parent);
    }

    @Override
    protected void onPrepare() {
        // The lists are copied out before the map is cleared, so completing connections iterates a
        // fixed snapshot rather than the live map.
        prirono.collect.util.CircularArrayList[] list2 =
                new prirono.collect.util.CircularArrayList[cachedConnections.size()];
        cachedConnections.values(list2);
        cachedConnections.clear();
        for (prirono.collect.util.CircularArrayList anAList2 : list2) {
            prirono.syncexec2.ChildrenUtil.completeAllDefault(anAList2);
        }
        super.onPrepare();
    }

    HttpOutgoingConnection take(ComponentRoute rr) {
        HttpOutgoingConnection conn;
        prirono.collect.util.CircularArrayList al =
                (prirono.collect.util.CircularArrayList) cachedConnections.get(rr);
        if (al == null) {
            return null;
        }
        if (al.isEmpty()) {
            Logger.logLevel((Object) ("Found empty list in cachedConnections for " + rr), 5, "HTTPstack");
            cachedConnections.remove(rr);
            return null;
        }
        // Take connections until a running one is found or the list runs empty.
        do {
            conn = (HttpOutgoingConnection) al.removeFirst();
            conn.pool = null;
            // When the last connection is taken, the route entry is dropped and that connection is
            // returned even if it is not running, so the result may be a stopped connection.
            if (al.isEmpty()) {
                cachedConnections.remove(rr);
                break;
            }
        } while (!conn.isRunning());
        return conn;
    }

    void cache(HttpOutgoingConnection conn) {
        // A connection that is done, or a cache that is itself done, gets a stop request instead
        // of being cached.
        if (conn.isDone() || isDone()) {
            conn.requestStop();
            return;
        }
        // Precondition: the connection must not already belong to a pool; take() sets pool back to
        // null so the connection can be cached again.
        Assert.checkState(conn.pool == null);
        conn.pool = this;
        prirono.collect.util.CircularArrayList al =
                (prirono.collect.util.CircularArrayList) cachedConnections.get(conn.route);
        if (al == null) {
            cachedConnections.put(conn.route, al = new prirono.collect.util.CircularArrayList());
        }
        al.add(conn);
        scheduleRunnable(300000L, conn);
    }
}
