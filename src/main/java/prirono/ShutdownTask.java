package prirono;

/**
 * Runnable that calls HandshakeSocket.checkPending with code 40100 for its socket.
 */
public class ShutdownTask
    implements Runnable
{
    final HandshakeSocket owner;

    ShutdownTask(HandshakeSocket socket)
    {
        owner = socket;
    }

    @Override
    public void run()
    {
        HandshakeSocket.checkPending(owner, 40100);
    }
}
