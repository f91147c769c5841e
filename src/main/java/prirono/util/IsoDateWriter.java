package prirono.util;

import prirono.Assert;

/**
 * Writes values in UTC only; both constructors pass a zone offset of 0.
 */
public final class IsoDateWriter extends DateTimeValue {

  /**
   * Parse an ISO string name for a date
   * @param text the date/time representation, e.g., "Tue, 01 Nov 1994 08:12:31 GMT"
   * @throws ChainedException if the text does not look like a date
   */
  public static DateTimeValue parse (String text) throws ChainedException {
    return parse (text, 0);
  }


  public IsoDateWriter (long time) {
    super (time, 0);
  }


  IsoDateWriter (DateTimeParser parser) throws ChainedException {
    super (parser, 0);
    // A parsed text must carry no zone offset, or the assertion fails.
    Assert.checkAssertion (zoneOffset == 0);
  }


  /**
   * Picks the shortest ISO pattern that loses nothing. The date alone is used only when hour and
   * minute are both zero and there are no seconds or milliseconds.
   */
  @Override
  protected String defaultPattern () 
  {
    String result;
    if (millisecond != 0) {
      result = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    }
    else {
      if (second != 0) {
        result = "yyyy-MM-dd'T'HH:mm:ss";
      }
      else {
        if (minute == 0 && hour == 0) {
          result = "yyyy-MM-dd";
        }
        else {
          result = "yyyy-MM-dd'T'HH:mm";
        }
      }
    }
    return result;
  }

}
