package prirono.util;

/**
 * Parses numbers and durations in configuration values.
 */
public final class NumberParser {

  public static int parseInt(String text) throws ChainedException {
    try {
      return Integer.parseInt(text.trim());
    } catch (NumberFormatException e) {
      throw new ChainedException("Not an integer");
    }
  }

  public static long parseLong(String text) throws ChainedException {
    try {
      return Long.parseLong(text.trim());
    } catch (NumberFormatException e) {
      throw new ChainedException("Not a long integer");
    }
  }

  /**
   * Parses a duration into milliseconds. It is a sequence of numbers, each followed by a unit
   * (d, h, m or min, s, ms; none means ms), like "1m 30s" or "2 h", or a clock form H:mm,
   * H:mm:ss or H:mm:ss.SSS, which may follow a day count: "1d 02:00". These are the forms
   * {@link DurationFormatter} writes. A leading '-' makes the duration negative.
   */
  public static long parseTime(String text) throws ChainedException {
    final String s = text.trim();
    int i = 0;
    boolean negative = false;
    if (s.startsWith("-")) {
      negative = true;
      i = 1;
    }
    long total = 0;
    boolean any = false;
    while (i < s.length()) {
      if (s.charAt(i) == ' ') {
        i++;
        continue;
      }
      final int start = i;
      while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == ':' || s.charAt(i) == '.')) {
        i++;
      }
      if (i == start) {
        throw new ChainedException("Number expected at '" + s.substring(i) + "'");
      }
      final String number = s.substring(start, i);
      while (i < s.length() && s.charAt(i) == ' ') {
        i++;
      }
      final int unitStart = i;
      while (i < s.length() && Character.isLetter(s.charAt(i))) {
        i++;
      }
      final String unit = s.substring(unitStart, i);
      total += number.indexOf(':') >= 0 ? parseClock(number, unit) : parseAmount(number, unit);
      any = true;
    }
    if (!any) {
      throw new ChainedException("Empty time");
    }
    return negative ? -total : total;
  }

  private static long parseClock(String clock, String unit) throws ChainedException {
    final String[] parts = CharsetUtil.split(clock, ':', true);
    if (unit.length() != 0 || parts.length > 3) {
      throw new ChainedException("Bad clock time '" + clock + "'");
    }
    long result = parseAmount(parts[0], "h") + parseAmount(parts[1], "m");
    if (parts.length == 3) {
      result += parseAmount(parts[2], "s");
    }
    return result;
  }

  /** A decimal amount of the unit in milliseconds, e.g. "1.5" "s" gives 1500. */
  private static long parseAmount(String number, String unit) throws ChainedException {
    final long factor;
    if (unit.equals("d")) {
      factor = 86400000L;
    } else if (unit.equals("h")) {
      factor = 3600000L;
    } else if (unit.equals("m") || unit.equals("min")) {
      factor = 60000L;
    } else if (unit.equals("s")) {
      factor = 1000L;
    } else if (unit.equals("ms") || unit.length() == 0) {
      factor = 1L;
    } else {
      throw new ChainedException("Unknown time unit '" + unit + "'");
    }
    try {
      return Math.round(Double.parseDouble(number) * factor);
    } catch (NumberFormatException e) {
      throw new ChainedException("Bad number '" + number + "'");
    }
  }

  private NumberParser() {
  }
}
