package prirono;

public class TimeoutTask implements Runnable 
{
    final RequestOperation owner;

    @Override
    public void run()
    {
        // Shuts down with 40120 only if still running and a request was still pending to take. A
        // completed request is never timed out.
        if (owner.isRunning()
            && RequestOperation.takeRequest(owner, true) != null)
            RequestOperation.shutdownWithCode(owner, 40120);
    }

    TimeoutTask(RequestOperation r)
    {
        owner = r;
    }
}
