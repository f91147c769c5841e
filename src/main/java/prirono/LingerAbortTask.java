/*
 * Runnable that, while the owning dispatcher runs and tryShutdownOf(owner, true) returns true,
 * passes code 40120 to checkIndex.
 */
package prirono;

public class LingerAbortTask implements Runnable
{
    final PrefixDispatcher2 owner;

    @Override
    public void run()
    {
        if (owner.isRunning())
        {
            if (PrefixDispatcher2.tryShutdownOf(owner, true))
            {
                PrefixDispatcher2.checkIndex(owner, 40120);
            }
        }
    }

    LingerAbortTask(PrefixDispatcher2 owner)
    {
        this.owner = owner;
    }
    
}
