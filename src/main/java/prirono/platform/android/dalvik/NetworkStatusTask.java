package prirono.platform.android.dalvik;

/**
 * Sends one network status change to the child, on the channel's component.
 */
public class NetworkStatusTask implements Runnable
{
  final DalvikNetworkChannel channel;
  private final NetworkStatus status;

  @Override
public void run()
  {
    if(!channel.isShutdown() && channel.operation.isSendNetworkEvents())
      channel.sendNode(channel.buildStatusNode(status));
  }

  NetworkStatusTask(DalvikNetworkChannel channel_, NetworkStatus status_)
  { channel=channel_; status=status_; }
}
