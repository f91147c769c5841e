/*
 * Runnable that defers handing the stored OptionsMarker to the owning connection's deliverResult
 * until the task is run.
 */
package prirono;

public class DeliverResultTask implements Runnable
{
    final Connection2 owner;
    private final OptionsMarker target;

    @Override
    public void run()
    {
        owner.deliverResult(target);
    }

    DeliverResultTask(Connection2 owner, OptionsMarker target)
    {
        this.owner = owner;
        this.target = target;
    }
    
}
