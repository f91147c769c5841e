package prirono;

import prirono.collect.util.HashMap;

/**
 * Process-wide registry of handlers by name, such as HttpDispatcher's "reconfig404handler".
 */
public final class Scheduler
{
    private static final Scheduler instance = new Scheduler();

    private final HashMap handlers = new HashMap();

    public static Scheduler getInstance()
    {
        return instance;
    }

    /** The handler registered under name, or null when there is none. */
    public Object lookup(String name)
    {
        return handlers.get(name);
    }
}
