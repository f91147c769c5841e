package prirono;

import prirono.collect.util.HashObjectSet;

/**
 * The connection managers that share one time server, and the registry they count their pairs in.
 */
public final class Hub {
    final PairRegistry listeners = new PairRegistry();
    private final Monitor lock = Monitor.create(this);
    private final HashObjectSet managers = new HashObjectSet();

    void add(ConnectionManager manager) {
        synchronized (lock) {
            managers.add(manager);
        }
    }

    void remove(ConnectionManager manager) {
        synchronized (lock) {
            managers.remove(manager);
        }
    }
}
