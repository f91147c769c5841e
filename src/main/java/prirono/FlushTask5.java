/*
 * Runnable that starts the prober loop on the HTTP stream socket of its owning write channel.
 */
package prirono;

public class FlushTask5 implements Runnable
{
    final HttpWriteChannel owner;

    FlushTask5(HttpWriteChannel owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        HttpStreamSocket.startProberLoop(HttpWriteChannel.getConnection(owner));
    }
    
}
