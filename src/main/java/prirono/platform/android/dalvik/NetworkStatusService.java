package prirono.platform.android.dalvik;

/**
 * Reports the device's network state and its changes.
 */
public interface NetworkStatusService
{
  public NetworkStatus getNetworkStatus();

  public void addListener(NetworkEventListener listener);
}
