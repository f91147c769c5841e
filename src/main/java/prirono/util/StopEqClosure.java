/*
 * Action that registers its target with a ShutdownRegistry when run. Equality and hash code use
 * only the registry, so two closures with the same registry are equal even when their targets
 * differ.
 */
package prirono.util;

import prirono.Assert;
import prirono.syncexec2.Action;
import prirono.syncexec2.ShutdownRegistry;
import prirono.syncexec2.SyncStatus;

/**
 *  An action which has a stopper & a target:
 *  Two instances are equal iff their stoppers are equal.
 *
 */
public final class StopEqClosure implements Action {

    private final ShutdownRegistry stopper;
    private final SyncStatus target;

    @Override
    public String toString() {
        return "ClosureStopEq of " + stopper;
    }

    @Override
    public boolean equals(final Object o) {
        return (o instanceof StopEqClosure) ? stopper.equals(((StopEqClosure)o).stopper) : false;
    }

    public StopEqClosure(final ShutdownRegistry stopper, final SyncStatus target) {
        // Checks that stopper is non-null, which equals, hashCode and run all dereference.
        Assert.check(stopper != null);
        this.stopper = stopper;
        this.target = target;
    }

    public void run() {
        stopper.register(target);
    }

    @Override
    public int hashCode() {
        return stopper.hashCode();
    }
}
