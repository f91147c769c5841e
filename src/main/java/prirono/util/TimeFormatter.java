package prirono.util;

/**
 * Text form of points in time for log messages.
 */
public final class TimeFormatter {

  /** The time, in milliseconds since 1970 UTC, as an ISO date and time in UTC. */
  public static String format(long millis) {
    return new IsoDateWriter(millis).toString();
  }

  private TimeFormatter() {
  }
}
