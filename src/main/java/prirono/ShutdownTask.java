package prirono;

/**
 * Runnable that calls ManagedSocket.checkPending with code 40100 for its socket.
 */
public class ShutdownTask
    implements Runnable
{
    final ManagedSocket owner;

    ShutdownTask(ManagedSocket socket)
    {
        owner = socket;
    }

    @Override
    public void run()
    {
        ManagedSocket.checkPending(owner, 40100);
    }
}
