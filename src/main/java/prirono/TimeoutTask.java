package prirono;

public class TimeoutTask implements Runnable 
{
    final OctogramDispatcher owner;

    @Override
    public void run()
    {
        // Shuts down with 40120 only if still running and the cleanup could detach the listeners
        // (none registered and no octograms pending).
        if (owner.isRunning()
            && OctogramDispatcher.detach(owner, true) != null)
            OctogramDispatcher.finishDispatcher(owner, 40120);
    }

    TimeoutTask(OctogramDispatcher r)
    {
        owner = r;
    }
}
