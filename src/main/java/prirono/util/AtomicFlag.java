/*
 * Holds one boolean guarded by the object's own lock, so get and getAndSet read and swap it
 * atomically with respect to each other.
 */
package prirono.util;

import prirono.Monitor;

/**
 *
 * A synchronized boolean flag.
 */
public final class AtomicFlag extends Monitor {

    private boolean value;

    public AtomicFlag(final boolean b) {
        value = b;
    }

    public synchronized boolean get() {
        return value;
    }

    public synchronized boolean getAndSet(final boolean newValue) {
        final boolean old = value;
        value = newValue;
        return old;
    }

}
