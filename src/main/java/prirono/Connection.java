package prirono;

import prirono.util.StopHandle;

/**
 * A link between a primary and a secondary EndPoint. toString is fixed to describe(false).
 */
public abstract class Connection implements StopHandle
{
    /**
     * Shall not be overridden. Uses {@link #describe(boolean)} with
     * the flag set to <code>false</code>.
     */
    @Override
    public final String toString()
    {
        return describe(false);
    }

    public abstract String describe(boolean reverse);
    
    public abstract boolean isReady();

    public EndPoint primary;
    public EndPoint secondary;
}
