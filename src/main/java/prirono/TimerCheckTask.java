/*
 * Timer callback that asks the owner's delegate to shut down, and does nothing when no delegate is
 * set.
 */
package prirono;

public class TimerCheckTask implements Runnable
{
    TimerCheckTask(SocketConnect owner)
    {
        this.owner = owner;
    }

    public void run()
    { if (owner.delegate!=null) owner.delegate.requestShutdown();
    }


    final SocketConnect owner;
}
