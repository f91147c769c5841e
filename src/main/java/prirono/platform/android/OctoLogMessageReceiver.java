package prirono.platform.android;

/**
 * Takes the log lines of the Android glue, e.g. to pass them to the platform log.
 */
public interface OctoLogMessageReceiver
{
  public void log(String tag, String message);
}
