package prirono.util;

/**
 * Tries to extract all date/time information from a string.
 */
public final class DateTimeParser {

  /** The timezone offset, 0 if not set */
  int timezoneOffset;
  
  int year = 0;
  
  int month = 0;
  
  int day = 0;

  /** The hour in 24 hour format, -1 if not set */
  int hour = -1;

  /** The minute, -1 if not set */
  int minute = -1;

  /** The second, -1 if not set */
  int second = -1;

  /** The fraction of the second in milliseconds, -1 if not set */
  int fraction = -1;

  /** The index in {@link DateTimeValue#dayNames}, -1 if not set */
  int weekday = -1;

  String weekdayName = null;

  String timezone = null;

  private final int[] fields = new int[7];

  final String text;


  /**
   * Interprets one whitespace-free token. Each field may be set only once; a second value for the
   * same field throws.
   */
  void parseToken (String text) throws ChainedException {

    // skip parentheses
    if (text.charAt (0) == '(' && text.indexOf (')') == text.length () - 1)
      text = text.substring (1, text.length () - 1);

    // A trailing zone is split off only from tokens longer than five characters. It may be a 'Z'
    // after a digit, as in "10:07:31Z", or a numeric offset.
    if (text.length () > 5) {
      final int length = text.length ();
      final char last = text.charAt (length - 1);
      if (last == 'Z' && Character.isDigit (text.charAt (length - 2))) {
          setTimezone (0, "Z");
          text = text.substring (0, length - 1);
      }
      else {
        int offset = DateTimeValue.parseOffset (text);
        if (offset != Integer.MIN_VALUE) {
          // The offset starts at the last sign. If it starts at 0, the whole token was the offset
          // and nothing is left to parse.
          int pos = Math.max (text.lastIndexOf ('-'), text.lastIndexOf ('+'));
          setTimezone (offset, text.substring (pos));
          text = text.substring (0, pos);
          if (pos == 0)
            return;
        }
      }
    }

    if (Character.isDigit (text.charAt (0))) {

      // check non-slash number format
      int des = text.indexOf ('-');
      // Dashes in a token that starts with a digit, unless it looks like date'T'time.
      if (des >= 0 && ! seems_xml_dateTime (text)) {
        // expect ISO date
        String[] es = CharsetUtil.split (text, '-', false);
        // Three parts with a non-digit middle, as in "06-Dec-1999", take the middle as a month
        // name. The year goes first if the first part is 0, over 31, longer than two digits, or
        // two digits followed by a single digit, as in "99-Dec-6".
        if (es.length == 3 && ! Character.isDigit (es[1].charAt (0))) {
          try {
            int first = Integer.parseInt (es[0]);
            int last = Integer.parseInt (es[2]);
            if (es[0].length () > 2 || es[0].length () == 2 && es[2].length () == 1 || first == 0 || first > 31) {
              setYear  (first, es[0].length ());
              setDay   (last);
            }
            else { setDay   (first);
              setYear  (last, es[2].length ());
            }
            parseToken (es[1]);
            return;
          } catch (NumberFormatException ex) { }
        }
        // If any part has a non-digit other than '/', each part is parsed as a token of its own.
        for (int i = 0; i < es.length; i++)
          for (int j = 0; j < es[i].length (); j++) 
            if (!Character.isDigit (es[i].charAt (j)) && es[i].charAt (j) != '/') 
              {
                for (int k = 0; k < es.length; k++) 
                  parseToken (es[k]);
                return;
              }
      }

      if (parseCompactDateTime (text))
        return;

      // We expect a date/time field like 1999/12/06 or 1999-12-06 or
      // 10:07:31, with the fields in order of decreasing significance
      fields[0] = 0;  // the current subfield accumulator
      int n = 0;      // the offset in text
      int m = 0;      // number of digits in current subfield
      int i = 0;      // the current field number
  
      char previous = '\0';
      
      for ( ; ; n++) {
  
        // check for end of subfield
        if (n >= text.length ()) {
          if (m == 0) {
            // text ends with a delimiter
            break;
          }
          else {
            // A lone number up to 31 is taken as a day, anything larger as a year. A zero falls
            // through to zone parsing.
            if (i == 0) {
              // a single number: a day of month or a year
              if (fields[0] > 0) {
                if (fields[0] <= 31)
                  setDay (fields[0]);
                else
                  setYear (fields[0], m);
                return;
              }
              break;
            }
            else if (!applyFieldGroup (0, i, previous, m)) {
              if (i == 2 && m == 4) { // e.g. 31.12.2000 or 12/31/2000
                setYear (fields[2], m);
                if (previous == '/') {
                  setMonth (fields[0]);
                  setDay   (fields[1]);
                }
                else {
                  setDay   (fields[0]);
                  setMonth (fields[1]);
                }
              }
              else if (fields[0] >= 1000 && i >= 2 || i >= 4) {
                setYear  (fields[0], 4);
                setMonth (fields[1]);
                setDay   (fields[2]);
                if (i != 2 && !applyFieldGroup (3, i, previous, m))
                  break;
              }
              else
                break;
            }
            return;
          }
        }
  
        // interpret character
        char ch = text.charAt (n);
  
        if (Character.isDigit (ch)) {
          // After '.', only three digits are accumulated, but m still counts them all. That length
          // then decides whether the group can be a time.
          if (previous != '.' || m < 3) // ignore digits beyond milliseconds
            fields[i] = fields[i] * 10 + Character.digit (ch, 10); 
          m++;
        } 
        else {
          // A subfield ends the scan if it is empty or its delimiter changes, except for the pairs
          // listed. Every break here falls through to zone parsing.
          if (m == 0 || i != 0 && previous != ch
              && (previous != '-' || i != 2 || ch != 'T')       // ISO instant/local date+time
              && (previous != 'T' || i != 3 || ch != ':')       // delimiters inside date/time
              && (previous != '/' || i != 1 || ch != '-')       // US date
              && (previous != ':' || ch != '.')                 // millisecond delimiter
              ) 
            break;
          i++;
          // At most seven fields are available; a further delimiter stops the scan.
          if (i == fields.length) break;
          fields[i] = 0; // prepare for new accumulator
          m = 0;
          previous = ch;
        }
      } // for
    }
    else {
      // Try to recognize a month or day name.
      String name = 
        String.valueOf (Character.toUpperCase (text.charAt (0))) +
        CharsetUtil.toLowerCase (text.substring (1));
      // The name is capitalized first. Month names are matched by prefixes of three or more
      // letters, and day names only after that, by prefixes of two or more.
      if (name.length () >= 3) {
        for (int i = 1; i <= 12; i++) {
          if (DateTimeValue.monthNames[i].startsWith (name)) {
            setMonth (i);
            return;
          }
        }
      }
      if (name.length () >= 2) {
        for (int i = 0; i < 7; i++) {
          if (DateTimeValue.dayNames[i].startsWith (name)) {
            setWeekday (i, text);
            return;
          }
        }
      }
    }
    // Anything not recognized above ends up here as a zone name. A second zone in the same text
    // throws.
    setTimezone (DateTimeValue.parseZone (text), text);
  }


  /**
   * Recognizes compact ISO date+time like 20020201T2359, 20020201T235959
   * or 20020201T235959.123.
   */
  private boolean parseCompactDateTime (String text) throws ChainedException {

    boolean result = false;

    int length = text.length ();
    // Accepts 13 characters (yyyyMMddTHHmm), 15 (adds ss), or 17 to 19 (adds '.' and one to three
    // fraction digits).
    if ((length == 13 || (length == 15) || length >= 17 && length <= 19) &&
        (text.charAt (8) == 'T') &&
        (length <= 15 || text.charAt (15) == '.')) 
    {
      // Every character except positions 8 and 15 must be a digit.
      for (int i = 0; i < text.length (); i++) {
        if (!Character.isDigit (text.charAt (i)) && (i != 8 && i != 15)) 
          return result;
      }
     
      int n = 0, i = 0;
      while (true) {
        // Fields are taken in order: year 4 digits, then 2-digit month, day, hour, minute and
        // second, then the rest as the fraction.
        if (n == 8 || n == 15) n++;   // skip delimiter T and .
        int m;                        // field length in digits
        if (n == 0)                   // year is at front
          m = 4;
        else if (n < 16)
          m = 2;
        else                          // the rest is the fraction
          m = length - n;
        fields[i++] = Integer.parseInt (text.substring (n, n + m));
        n += m;
        if (n >= length) {
          setYear  (fields[0], 4);
          setMonth (fields[1]);
          setDay   (fields[2]);
          // i - 1 is the index of the last field filled. With 13 characters that is 4, so there
          // are no seconds.
          applyFieldGroup (3, i - 1, '.', m);
          return true;
        }
      }
    }
    return result;
  }


  /** Store this offset, if not already set */
  void setTimezone (int offset, String name) throws ChainedException {
    if (this.timezone != null)
      throw new ChainedException ("Double timezone in '" + text + "': " + this.timezone + " and " + name);
    this.timezoneOffset = offset;
    this.timezone = name;
  }


  /** Store this year, if not already set */
  void setYear (int year, int length) throws ChainedException {
    // A year of 0 counts as not set, as does a month or day of 0 below.
    if (this.year != 0)
      throw new ChainedException ("Double year in '" + text + "': " + this.year + " and " + year);
    // Two-digit years map 60–99 to 1960–1999 and 00–59 to 2000–2059. A four-digit "0099" stays 99.
    if (length == 2 && year < 100) {
      year += 1900;
      if (year < 1960) year += 100;
    }
    this.year = year;
  }


  /** Store this month, if not already set */
  void setMonth (int month) throws ChainedException {
    if (this.month != 0)
      throw new ChainedException ("Double month in '" + text + "': " + this.month + " and " + month);
    this.month = month;
  }


  /** Store this day of month, if not already set */
  void setDay   (int day)   throws ChainedException {
    if (this.day != 0)
      throw new ChainedException ("Double date in '" + text + "': " + this.day + " and " + day);
    this.day = day;
  }


  /** Store this hour, if not already set */
  void setHour (int hour) throws ChainedException {
    // A negative hour means not set, so hour 0 counts as set.
    if (this.hour >= 0)
      throw new ChainedException ("Double hour in '" + text + "': " + this.hour + " and " + hour);
    this.hour = hour;
  }


  /** Store this weekday, if not already set */
  void setWeekday (int index, String name) throws ChainedException {
    if (this.weekdayName != null)
      throw new ChainedException ("Double weekday in '" + text + "': " + this.weekdayName + " and " + name);
    this.weekday = index;
    this.weekdayName = name;
  }


  /**
   * Splits the text at characters up to ' ' and drops one trailing comma from each token. A token
   * that is only a comma is skipped.
   */
  DateTimeParser (String text) throws ChainedException {
    this.text = text;
    int index = 0;
    while (index < text.length ()) {
      // skip white-space:
      if (text.charAt (index++) <= ' ')
        continue;
      int beginning = index - 1;
      while (index < text.length () && text.charAt (index) > ' ')
        index++;
      if (text.charAt (index - 1) == ',') {
        if (index - 1 != beginning)
          index--;
        else
            continue;
      }
      parseToken (text.substring (beginning, index));
    }
  }


  /**
   * Whether the text contains a 'T' between two digits, as in 1999-12-06T10:07,
   * so that it is not split at its dashes.
   */
  private static boolean seems_xml_dateTime (String s) 
  {
    int t = s.indexOf ('T');
    return t > 0 && t < s.length () - 1
        && Character.isDigit (s.charAt (t - 1))
        && Character.isDigit (s.charAt (t + 1));
  }

  
  /** Interprets the fields from index i on as hour, minute, second and fraction */
  private boolean applyFieldGroup (int i, int numFields, char delimiter, int length) throws ChainedException
  {
    boolean result = false;
    
    // Reads fields i to numFields as a time. This needs a first field of at most 24 and two to
    // four fields in the group.
    if (fields[i] <= 24 && i < numFields 
        && (numFields <= i + 3)) 
    {
      boolean isTime;
      if (numFields != i + 3) {
        isTime = delimiter == ':' || delimiter == '.' && length <= 2;
      } else {
        // With four fields, the last one is a fraction only after '.' and with at most three
        // digits. It is scaled to milliseconds, so "5" gives 500 and "12" gives 120.
        isTime = delimiter == '.' && length <= 3;
        if (isTime) {
          // fraction in milliseconds
          fraction = fields[numFields];
          for (int j = length; j < 3; j++) 
            fraction *= 10;
        }
      }
      if (isTime) {
        setHour   (fields[i]);
        // Only the hour is checked for duplicates; minute and second are simply overwritten.
        minute = fields[i+1];
        if (numFields >= i + 2)
          second = fields[i+2];
        result = true;
      }
    }
    return result;
  }
  
}
