package prirono.util;

import prirono.Assert;
import prirono.collect.util.HashMap;

public class DateTimeValue implements TextAppender {
  /** Milliseconds passed since the start of 1970 UTC */
  public final long millis;

  /** The time zone offset at the location where the date was calculated. This makes it easier to do relative time calculations later on */
  public final int zoneOffset;

  /** The absolute year as in &quot;1995&quot; */
  public final int year;

  /** A number between 1-12 */
  public final byte month;

  /** A number between 1&ndash;31 */
  public final byte day;

  /** The day number midnight the first day in January in 1970 started */
  public final int epochDay;

  /** The hour of day (0-23) for this time point */
  public final byte hour;

  /** The minutes past the hour (0-59) */
  public final byte minute;

  /** The seconds past the minute */
  public final byte second;

  /** The fractional number of seconds measured in millis */
  public final short millisecond;

  /** Whether we realy know what the millisecond part is. If true, then it is set in date parse */
  public final boolean hasMillis;

  /** Days of a leap year before each month, indexed by month number (1-12) */
  private static final int[] daysBeforeMonth = {-1, 0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335, 366};

  /** Names of the months, first entry ignored (months start at 1) */
  public static final String[] monthNames = {"M00", "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December",};

  /** Names of the weekdays but in order matching epochDay % 7 (1970-1-1 was a Thursday) */
  public static final String[] dayNames = {"Thursday", "Friday", "Saturday", "Sunday", "Monday", "Tuesday", "Wednesday",};

  /** Names of the most common time zones */
  public static final HashMap zoneOffsets;

  private static int parseOffsetAt(String string, int at) {

    int offset = Integer.MIN_VALUE;

    // Find the offset string is it is one
    int stringLength = string.length();

    char maybePlus = string.charAt(at);
    if (string.indexOf(maybePlus) != at) {
      return offset;
    }

    if ((stringLength != at + 5) && (stringLength != at + 6 || string.charAt(at + 3) != ':')) {
      return offset;
    }

    if ((maybePlus != '-' && maybePlus != '+') || !Character.isDigit(string.charAt(at + 1)) || !Character.isDigit(string.charAt(at + 2)) || !Character.isDigit(string.charAt(stringLength - 2)) || !Character.isDigit(string.charAt(stringLength - 1))) {

      return offset;
    }

    offset = 36000000 * Character.digit(string.charAt(at + 1), 10) + 3600000 * Character.digit(string.charAt(at + 2), 10) + 600000 * Character.digit(string.charAt(stringLength - 2), 10) + 60000 * Character.digit(string.charAt(stringLength - 1), 10);

    if (maybePlus == '-') {
      offset = -offset;
    }

    return offset;
  }

  private static int parseOffsetSuffix(String string) {
    int offset = Integer.MIN_VALUE;

    // Differentiate between ISO date and zone names
    int zIndex = string.indexOf('T');
    String timeComponent = zIndex > 0 ? string.substring(zIndex) : string;

    // If a time zone contains any slashes like &quot;Europe/Copenhagen&quot;, then it is never proper as a date suffix
    if (timeComponent.indexOf('/') >= 0) {
      return offset;
    }

    int stringLength = timeComponent.length();
    if (stringLength < 9) {
      return offset;
    }

    offset = parseOffsetAt(timeComponent, stringLength - 5);

    // There are also offsets where the minutes
    // are separated from the hours by a colon
    if (offset == Integer.MIN_VALUE) {
      offset = parseOffsetAt(timeComponent, stringLength - 6);
    }

    return offset;
  }

  /**
   * Appends a two digit number (ie 05 instead of 5)
   *
   * @param d
   *          The textappender to which a number has to be appended
   * @param i
   *          A number less than 99
   */
  private void appendTwoDigits(AbstractTextAppender d, int i) {
    if (i < 10) {
      d.appendChar('0');
    }

    d.appendInt(i);
  }

  public final void appendPattern(AbstractTextAppender textAppender, String pattern) {
    int stringLength = -1;
    if ((year ^ year << 1) < 0) {
      char outsidePlus;
      if (millis < 0) {
        textAppender.appendChar('-');
        outsidePlus = '+';
      } else {
        textAppender.appendChar('+');
        outsidePlus = '-';
      }
      textAppender.appendNullable("INFINITY");
      if (millis == Long.MAX_VALUE || millis == Long.MIN_VALUE) {
        return;
      }

      if (epochDay != 0) {
        pattern = "D'd'HH:mm:ss.SSS";
      } else {
        pattern = "HH:mm:ss.SSS";
      }

      textAppender.appendChar(outsidePlus);
    }

    stringLength = pattern.length();
    for (int i = 0; i < stringLength; i++) {
      char patternChar = pattern.charAt(i);
      int numRepeats = 1;
      for (; i + 1 < stringLength && pattern.charAt(i + 1) == patternChar; numRepeats++) {
        i++;
      }

      switch (patternChar) {
        case 121: // y
        {
          // Year between 1 and MaxInt
          if (year <= 0) {
            textAppender.appendInt(1 - year).appendNullable("BC");
          }

          // Year in one or two digits
          else if (numRepeats == 2) {
            appendTwoDigits(textAppender, year % 100);
          }

          // year as it is
          else {
            textAppender.appendInt(year);
          }
          break;
        }

        case 77: // M
        {
          switch (numRepeats) {
            case 1: // M
              textAppender.appendInt(month);
              break;
            case 2: // MM
              appendTwoDigits(textAppender, month);
              break;
            case 3: // MMM
              textAppender.appendRange(monthNames[month], 0, 3);
              break;
            default: // more M's are probably wrong, but print them anyway
              textAppender.appendNullable(monthNames[month]);
              break;
          }

          break;
        }

        case 100: // d
        {
          if (numRepeats == 1) {
            textAppender.appendInt(day);
          } else {
            appendTwoDigits(textAppender, day);
          }

          break;
        }

        case 72: // H
        {
          if (numRepeats == 1) {
            textAppender.appendInt(hour);
          } else {
            appendTwoDigits(textAppender, hour);
          }

          break;
        }

        case 109: // m
        {
          if (numRepeats == 1) {
            textAppender.appendInt(minute);
          } else {
            appendTwoDigits(textAppender, minute);
          }

          break;
        }

        case 115: // s
        {
          if (numRepeats == 1) {
            textAppender.appendInt(second);
          } else {
            appendTwoDigits(textAppender, second);
          }

          break;
        }

        case 83: // S
        {
          // need to double check millisecond resolution
          if (millisecond < 100 && numRepeats >= 3) {
            textAppender.appendChar('0');
          }

          if (millisecond < 10 && numRepeats >= 2) {
            textAppender.appendChar('0');
          }

          textAppender.appendInt(millisecond);
          break;
        }

        case 69: // E
        {
          int dayNumber = epochDay % 7;
          if (dayNumber < 0) {
            dayNumber += 7;
          }

          String dayName = dayNames[dayNumber];
          if (numRepeats < 4) {
            textAppender.appendRange(dayName, 0, numRepeats);
          } else {
            textAppender.appendNullable(dayName);
          }

          break;
        }

        case 68: // D
        {
          textAppender.appendInt(epochDay);
          break;
        }

        case 117: // u
        {
          textAppender.appendLong(millis / 1000L);
          break;
        }

        case 90: // Z
        {
          // If we just want a Z for UTC we give it to
          // this
          if (numRepeats == 1 && zoneOffset == 0) {
            textAppender.appendChar('Z');
          }

          // We just write +/- followed by hours and minutes
          else {
            int zone = Math.abs(zoneOffset);
            textAppender.appendChar(zoneOffset >= 0 ? '+' : '-');
            appendTwoDigits(textAppender, zone / 3600000);
            appendTwoDigits(textAppender, zone / 60000 % 60);
          }
          break;
        }

        case 122: // z
        {
          // If the case of z we allow to use letter abbreviations,
          // like GMT, UTC, PST, EDT
          if (zoneOffset == 0) {
            textAppender.appendNullable("GMT");
          } else {
            int zone = Math.abs(zoneOffset);
            String zoneName;

            // If the user asks two spell out aaa then we check if
            // it is known as text
            if (numRepeats == 3 && (zoneName = (String) zoneOffsets.get(zoneOffset)) != null) {
              textAppender.appendNullable(zoneName);
            } else {
              textAppender.appendNullable("GMT");
              textAppender.appendChar(zoneOffset >= 0 ? '+' : '-');
              appendTwoDigits(textAppender, zone / 3600000);
              textAppender.appendChar(':');
              appendTwoDigits(textAppender, zone / 60000 % 60);
            }
          }
          break;
        }

        case 39: // '
        {
          // quotes with more than 1 is just strings
          if (numRepeats > 1) {
            textAppender.appendRepeated(patternChar, numRepeats - 1);
          } else { // single quotes is for escaping strings
            int j = pattern.indexOf('\'', i + 1);
            if (j < 0) {
              textAppender.appendChar(patternChar);
            } else {
              textAppender.appendRange(pattern, i + 1, j);
              i = j;
            }
          }

          break;
        }
        default:
          textAppender.appendRepeated(patternChar, numRepeats);
          break;
      }
    }
  }

  /** Creates a date time value from a string and a time zone offset in case the date string does not mention a time zone */
  public static DateTimeValue parse(String s, int zoneOffsetHint) throws ChainedException {
    // Parse the date components
    DateTimeParser d = new DateTimeParser(s);

    // If the underlying value is UTC, we can elide one step
    return (d.timezone == null ? (zoneOffsetHint) : d.timezoneOffset) == 0 ? new IsoDateWriter(d) : new DateTimeValue(d, zoneOffsetHint);
  }

  @Override
  public final String toString() {
    String defaultPattern = defaultPattern();
    CharArray textAppender = new CharArray(defaultPattern.length() + 21);
    appendPattern(textAppender, defaultPattern);
    return textAppender.toString();
  }

  /**
   * Validates the parsed year, month, day of month, hour, minute, second, millisecond and time zone and calculates the time point
   */
  DateTimeValue(DateTimeParser d, int zoneOffsetHint) throws ChainedException {
    if (d.year <= 0) {
      throw new ChainedException("No year in date '" + d.text + "'");
    } else {
      this.year = d.year;
    }

    if (d.month <= 0) {
      throw new ChainedException("No month in date '" + d.text + "'");
    } else if (d.month > 12) {
      throw new ChainedException(d.month + " should be a month in '" + d.text + "'");
    } else {
      this.month = (byte) d.month;
    }

    if (d.day <= 0) {
      throw new ChainedException("No date in date '" + d.text + "'");
    } else if (d.day > daysBeforeMonth[month + 1] - daysBeforeMonth[month] || (month == 2 && d.day == 29 && (year % 4 != 0 || (year % 100 == 0 && year % 400 != 0)))) {
      throw new ChainedException(monthNames[month] + " does not have " + d.day + " days");
    } else {
      this.day = (byte) d.day;
    }

    // As this is a proleptic calculation the number of days are easier
    // to calculate
    int y400 = (year - 1) / 400;
    int dayNumber = day - 1 + daysBeforeMonth[d.month] + y400 * 365 * 400 + 97 * y400;
    int y = year - y400 * 400;

    // Move back one day after February in years that are not leap years
    if (((y & 3) != 0 || y == 100 || y == 200 || y == 300) && d.month > 2) {
      dayNumber = dayNumber - 1;
    }

    // Add the days of the whole centuries and the whole years before
    // this one, within the 400 year period
    int y100 = (y - 1) / 100;
    int yearInCentury = y - y100 * 100;
    int y4 = (yearInCentury - 1) / 4;
    epochDay = dayNumber + 36524 * y100 + y4 * 1461 + (yearInCentury - y4 * 4 - 1) * 365 - 719162;

    // If the weekday is given, we check if it matches the date
    if (d.weekday >= 0 && (epochDay - d.weekday) % 7 != 0) {
      throw new ChainedException("'" + d.text + "' is a bad date: " + format("yyyy-MM-dd 'is a' EEEE"));
    }

    int seconds = 0;

    if (d.hour <= 0) {
      d.hour = 0;
    } else if (d.hour >= 24 && (d.hour != 24 || d.minute > 0 || d.second > 0 || d.fraction > 0)) {
      throw new ChainedException(d.hour + " cannot be hours in '" + d.text + "'");
    } else {
      seconds += 3600000 * d.hour;
    }
    this.hour = (byte) d.hour;

    if (d.minute <= 0) {
      d.minute = 0;
    } else if (d.minute >= 60) {
      throw new ChainedException(d.minute + " cannot be minutes in '" + d.text + "'");
    } else {
      seconds += 60000 * d.minute;
    }
    this.minute = (byte) d.minute;

    if (d.second <= 0) {
      d.second = 0;
    } else if (d.second >= 60) {
      throw new ChainedException(d.second + " cannot be seconds in '" + d.text + "'");
    } else {
      seconds += 1000 * d.second;
    }
    this.second = (byte) d.second;

    if (d.fraction < 0) {
      hasMillis = false;
      d.fraction = 0;
    } else if (d.fraction >= 1000) {
      throw new ChainedException(d.fraction + " cannot be ms in '" + d.text + "'");
    } else {
      this.hasMillis = true;
      seconds += d.fraction;
    }
    this.millisecond = (short) d.fraction;

    // If there was an explicit zone on the date this has
    // precedence, otherwise the given hint is used
    if (d.timezone == null) {
      zoneOffset = zoneOffsetHint;
    } else {
      zoneOffset = d.timezoneOffset;
    }

    // Calculate millis
    millis = seconds + 86400L * 1000L * epochDay - zoneOffset;
  }

  public final String format(String string) {
    CharArray textAppender = new CharArray(string.length() + 21);
    appendPattern(textAppender, string);
    return textAppender.toString();
  }

  protected String defaultPattern() {
    return millisecond != 0 ? "yyyy-MM-dd HH:mm:ss.SSS ZZZZZ" : second != 0 ? "yyyy-MM-dd HH:mm:ss ZZZZZ" : "yyyy-MM-dd HH:mm ZZZZZ";
  }

  /** Registers a zone name for an offset given in hours */
  private static void registerZone(int v, String newZone) {
    Integer offset = 3600000 * v;
    zoneOffsets.putWeak(offset, newZone);
    zoneOffsets.put(newZone, offset);
  }

  /**
   * Parses a string (XX or XX:XX or XXXX or &plusmn;XX:XX or &plusmn;XXXX) where any extra beans including for instance GMT, UTC should be stripped off and return a new integer
   * which can be used to store the difference in milliseconds from GMT.
   */
  public static int parseZone(String str) throws ChainedException {
    int offset = parseOffsetAt(str, 0);
    if (offset == Integer.MIN_VALUE) {
      /**
       * If it is a string within the international community such as CET, PST or EST then these values can be translated into an offset This below sublist entails the most common time
       * zones for clients and have been added for convenience.
       */
      Integer o = (Integer) zoneOffsets.get(str);
      if (o != null) {
        return o.intValue();
      }

      // Check if we can parse the offset often given in HTTP
      // protocols
      if (str.length() >= 5 && (str.startsWith("UTC") || str.startsWith("GMT"))) {
        if (str.charAt(3) == '-' || str.charAt(3) == '+') {
          try {
            int colon = str.indexOf(':');
            if (colon > 0) {
              offset = Integer.parseInt(str.substring(4, colon)) * 3600000;
              offset += Integer.parseInt(str.substring(colon + 1)) * 60000;
            } else {
              // Offsets with hours and minutes but no colon
              if (str.length() == 8) {
                return parseZone(str.substring(3));
              }

              offset = Integer.parseInt(str.substring(4)) * 3600000;
            }
            if (str.charAt(3) == '-') {
              offset = -offset;
            }

            return offset;
          } catch (ChainedException _ex) {

          } catch (NumberFormatException _ex) {

          }
        }
      }

      throw new ChainedException("Unrecognized date component " + str);
    }

    return offset;
  }

  /**
   * This method extracts the offset from the date time zone suffix. This is either a string like XX or XX:XX or XXXX with a leading minus or plus sign (which is the value +- to UTC).
   *
   * @param date
   *          A string containing an offset at the end
   * @return A number representing the offset from UTC in milliseconds
   */
  static int parseOffset(String date) {
    return parseOffsetSuffix(date);
  }

  @Override
  public final AbstractTextAppender copyTo(AbstractTextAppender d) {
    appendPattern(d, defaultPattern());
    return d;
  }

  /** Constructs a date time value given milliseconds since 1970-01-01 UTC and a time zone offset in milliseconds */
  public DateTimeValue(long newMillis, int newZoneOffset) {
    Assert.checkAssertion(true);

    hasMillis = true;
    millis = newMillis;
    int delta;

    // Epoch day 0 is 1970-01-01
    if (newMillis <= 9130600743261175807L && newMillis >= -9130600743261175808L) {
      zoneOffset = newZoneOffset;

      long p = newMillis + zoneOffset;
      long days = p / 86400000L;
      delta = (int) (p % 86400000L);
      while (delta < 0) {
        delta += 86400000;
        days = days - 1;
      }
      this.epochDay = (int) days;

      // 719162 is the number of days from 1-1-1 to 1-1-1970,
      // 146097 is the number of days in a 400 year period
      long daysSinceYearOne = 719162L + days;
      int y400 = (int) (daysSinceYearOne / 146097L);
      int d = (int) daysSinceYearOne - y400 * 400 * 365 - 97 * y400;
      if (d < 0) {
        d += 400 * 365 + 97;
        y400--;
      }

      int dy = 0;

      if (d >= 146097 / 4) {
        d -= 146097 / 4;
        dy += 101;
      } else {
        dy = 1;
      }

      if (d >= 146097 / 4) {
        d -= 146097 / 4;
        dy += 100;
      }

      if (d >= 146097 / 4) {
        d -= 146097 / 4;
        dy += 100;
      }

      dy += (d / 1461) * 4;
      int rest = d - (d / 1461) * 1461;

      if (rest >= 365) {
        rest -= 365;
        dy++;
      }

      if (rest >= 365) {
        rest -= 365;
        dy++;
      }

      if (rest >= 365) {
        rest -= 365;
        dy++;
      }

      year = 0 + y400 * 400 + dy;

      if ((dy & 3) != 0 || dy == 100 || dy == 200 || dy == 300) {
        if (rest >= 31 + 28) {
          rest++;
        }
      }

      // 'rest' is now the number of days ('dayNumber') into the actual
      // year, 0..365
      Assert.logAssertion(++rest <= 366);

      // The limits are the days before each month in a leap year
      if (rest > 182) {
        if (rest > 274) {
          if (rest > 335) {
            month = 12;
            d = rest - 335;
          } else if (rest > 305) {
            month = 11;
            d = rest - 305;
          } else {
            month = 10;
            d = rest - 274;
          }
        } else if (rest > 244) {
          month = 9;
          d = rest - 244;
        } else if (rest > 213) {
          month = 8;
          d = rest - 213;
        } else {
          month = 7;
          d = rest - 182;
        }
      } else if (rest > 91) {
        if (rest > 152) {
          month = 6;
          d = rest - 152;
        } else if (rest > 121) {
          month = 5;
          d = rest - 121;
        } else {
          month = 4;
          d = rest - 91;
        }
      } else if (rest > 60) {
        month = 3;
        d = rest - 60;
      } else if (rest > 31) {
        month = 2;
        d = rest - 31;
      } else {
        month = 1;
        d = rest - 0;
      }

      day = (byte) d;
    } else // The extremes must be stored
    {
      zoneOffset = 0;
      long d = newMillis;
      if (newMillis > 0) {
        d = Long.MAX_VALUE - d;
        year = Integer.MAX_VALUE;
        month = 12;
        day = 31;
      } else {
        d = d - Long.MIN_VALUE;
        year = Integer.MIN_VALUE;
        month = 1;
        day = 1;
      }

      if (d < 1000 * 60 * 60 * 24 * 3) {
        epochDay = 0;
        delta = (int) d;
      } else {
        epochDay = (int) (d / (86400 * 1000));
        delta = (int) (d % (86400 * 1000));
      }
    }

    if (delta == 0) {
      hour = 0;
    } else {
      hour = (byte) (delta / (3600 * 1000));
      delta -= hour * (3600 * 1000);
    }

    if (delta == 0) {
      minute = 0;
    } else {
      minute = (byte) (delta / (60 * 1000));
      delta -= minute * (60 * 1000);
    }

    if (delta != 0) {
      second = (byte) (delta / (1000));
      delta -= second * (1000);
    } else {
      second = 0;
    }

    millisecond = (short) delta;
  }

  static {
    /** Names of the most common time zones */
    zoneOffsets = new HashMap(25);
    registerZone(0, "UTC");
    registerZone(0, "GMT");
    registerZone(1, "CET");
    registerZone(2, "CEST");
    registerZone(-4, "AST");
    registerZone(-3, "ADT");
    registerZone(-5, "EST");
    registerZone(-4, "EDT");
    registerZone(-6, "CST");
    registerZone(-5, "CDT");
    registerZone(-7, "MST");
    registerZone(-6, "MDT");
    registerZone(-8, "PST");
    registerZone(-7, "PDT");
    registerZone(-10, "HST");
  }
}
