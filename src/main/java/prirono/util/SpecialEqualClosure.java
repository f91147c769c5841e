package prirono.util;

import prirono.syncexec2.Action;

/**
 *  An action which has a runnable and a key:
 *  Two instances are equal iff their keys are equal.
 *
 */
public final class SpecialEqualClosure implements Action {

    private final Runnable runnable;
    private final Object key;

    public SpecialEqualClosure(final Object key ,final Runnable runnable) {
        this.runnable = runnable;
        this.key = key;
    }

    @Override
    public String toString() {
        return "ClosureSpecialEqual of " + runnable;
    }

    @Override
    public boolean equals(final Object o) {
        // Only the key counts for equality and for hashCode, so closures with equal keys match
        // whatever their runnables are. The key must be non-null.
        return (o instanceof SpecialEqualClosure) ? key.equals(((SpecialEqualClosure)o).key) : false;
    }

    public void run() {
        runnable.run();
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
