/*
 * Runnable that registers with the owning ConnectTask a status built by causedBy from the channel
 * and its current status code.
 */
package prirono;

public class ForwardTask implements Runnable
{
    final ConnectTask owner;
    private final Connection2 channel;

    @Override
    public void run()
    {
        owner.register(prirono.syncexec2.SyncStatus.causedBy(channel, channel.getStatusCode()));
    }

    ForwardTask(ConnectTask owner, Connection2 channel)
    {
        this.owner = owner;
        this.channel = channel;
    }
    
}
