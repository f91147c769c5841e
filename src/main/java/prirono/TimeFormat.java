package prirono;

import prirono.util.TimeFormatter;

/**
 * Text form of points in time in log messages.
 */
public class TimeFormat {

  /** The time, in milliseconds since 1970 UTC, as an ISO date and time in UTC. */
  public static String format(long millis) {
    return TimeFormatter.format(millis);
  }
}
