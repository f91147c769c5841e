/*
 * Given a new NetworkStatus; listeners are registered through NetworkStatusService.addListener.
 */
package prirono.platform.android.dalvik;

public interface NetworkEventListener
{
  public void newStatus(NetworkStatus nws);
}
