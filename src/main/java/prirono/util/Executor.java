package prirono.util;

import prirono.collect.util.Collection;

public final class Executor {

    private Executor() {
    }

    /**
     * Runs each Runnable of the collection once, in its order, on the caller's thread.
     */
    public static void executeInContext(Collection tasks) {
        final Object[] keys = tasks.keys();
        for (int i = 0; i < keys.length; i++) {
            ((Runnable) keys[i]).run();
        }
    }
}
