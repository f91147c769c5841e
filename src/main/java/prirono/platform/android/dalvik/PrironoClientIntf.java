package prirono.platform.android.dalvik;

/**
 * The launched client, as seen by whoever started it.
 */
public interface PrironoClientIntf
{
  /**
   * 0 while running, 1 when done, 2 otherwise.
   */
  public int status();

  public void registerCompletionHandler(Runnable h);

  public void signalAndStopMT(String reason);

  public int getOsaPort();
}
