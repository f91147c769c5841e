package prirono;

public class FlushTask2 implements Runnable
{
    final ListenDelegator owner;
    
    FlushTask2(ListenDelegator p_owner)
    {
        owner = p_owner;
    }
    
    /**
     * Deferred call to ListenDelegator.start for owner.
     */
    public void run()
    {
        ListenDelegator.start(owner);
    }
}
