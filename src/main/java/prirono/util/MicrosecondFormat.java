package prirono.util;

/**
 * Text form of durations given in microseconds.
 */
public final class MicrosecondFormat {

  /** Whole milliseconds as {@link DurationFormatter#formatDurationLong}, others as "1.250 ms" or "250 us". */
  public static String format(long micros) {
    return micros % 1000 == 0 ? DurationFormatter.formatDurationLong(micros / 1000) : withFraction(micros);
  }

  /** Whole milliseconds as {@link DurationFormatter#formatDuration}, others as {@link #format}. */
  public static String formatCompact(long micros) {
    return micros % 1000 == 0 ? DurationFormatter.formatDuration(micros / 1000) : withFraction(micros);
  }

  private static String withFraction(long micros) {
    if (micros > -1000 && micros < 1000) {
      return micros + " us";
    }
    final long fraction = Math.abs(micros % 1000);
    return (micros / 1000) + "." + (fraction < 100 ? (fraction < 10 ? "00" : "0") : "") + fraction + " ms";
  }

  private MicrosecondFormat() {
  }
}
