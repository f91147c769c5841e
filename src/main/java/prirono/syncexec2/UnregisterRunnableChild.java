/*
 * Task that removes one runnable from a LifecycleComponent's pending set when run. Equality is by
 * owner identity and child equality, with the hash fixed at construction. So a fresh instance
 * built from the same pair can withdraw one handed out earlier, as removeChild does.
 */
package prirono.syncexec2;

import prirono.util.HashMix;

public final class UnregisterRunnableChild implements Runnable {
    final LifecycleComponent owner;
    private final Runnable child;
    private final int hashValue;

    UnregisterRunnableChild(LifecycleComponent owner, Runnable child) {
        this.owner = owner;
        this.child = child;
        // Computed once, because owner and child are final.
        hashValue = (HashMix.hashObjects(owner, child));
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if ((other instanceof UnregisterRunnableChild)) {
            UnregisterRunnableChild that = (UnregisterRunnableChild)other;
            if ((that.isOwner(owner)) && (that.child.equals(child))) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        return hashValue;
    }

    @Override
    public void run() {
        owner.unregisterRunnable(child);
    }

    private boolean isOwner(LifecycleComponent owner) {
        return this.owner == owner;
    }

    @Override
    public String toString() {
        return "UnregisterRunnableChild for " + owner;
    }
}
