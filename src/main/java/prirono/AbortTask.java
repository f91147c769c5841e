/*
 * Runnable that, while the owning dispatcher is running and collectHandlers(owner, true) returns
 * non-null, passes code 40120 to hasState.
 */
package prirono;

public final class AbortTask implements Runnable
{
    final HttpDispatcher owner;

    @Override
    public void run()
    {
        if (owner.isRunning())
        {
            if (HttpDispatcher.collectHandlers(owner, true) != null)
            {
                HttpDispatcher.hasState(owner, 40120);
            }
        }
    }

    public AbortTask(HttpDispatcher owner)
    {
        this.owner = owner;
    }
    
}
