package prirono.platform.android.dalvik;

import prirono.syncexec2.StatusCodes;

/**
 * Fired when the client is told to stop: closes the channel, which tells the child to stop.
 */
public class RegistryListener implements Runnable
{
  final DalvikNetworkChannel channel;

  @Override
public void run()
  {
    channel.register(StatusCodes.COMPLETED);
  }

  RegistryListener(DalvikNetworkChannel channel_)
  { channel=channel_; }
}
