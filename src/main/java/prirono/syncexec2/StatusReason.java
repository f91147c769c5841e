/*
 * A Status built from a component's state and a format string; the last character of the format
 * decides what part of the state is captured and how the reason prints. It records the state's
 * code and reason object. copyTo prints the formatted reason in brackets followed by that reason
 * object.
 */
package prirono.syncexec2;

import prirono.util.AbstractTextSource;
import prirono.util.AbstractTextAppender;

public final class StatusReason extends AbstractTextSource implements Status, ValueSource
{
  private final int statusCode;
  public final Object statusObject;
  final Object reasonValue;
  final String reasonFormat;

  public StatusReason(ShutdownState state, String format)
  {
    statusCode = state.getStatusCode();
    statusObject = state.getReason();
    // An empty or null format becomes a single marker character with an empty value, so appendTo
    // prints an empty prefix and then "".
    if (format == null || format.length() == 0)
    {
      format = "\uEE11";
      reasonValue = "";
    }
    else
    {
      // The last character of the format selects what is captured: the state's string form, the
      // state itself, or its class; any other ending captures nothing, and the whole format is
      // printed as plain text.
      switch (format.charAt(format.length() - 1))
      {
        case '\uEE11':
          reasonValue = state.toString();
          break;
        case '\uEE55':
          reasonValue = state;
          break;
        case '\uEECC':
          reasonValue = state.getClass();
          break;
        default:
          reasonValue = null;
          break;
      }
    }
    reasonFormat = format;
  }

  @Override
  public int getCode()
  {
    return statusCode;
  }

  @Override
  public Object getValue()
  {
    return statusObject;
  }

  /**
   * Returns itself so the reason prints through copyTo: bracketed description, then the status
   * object.
   */
  @Override
  public Object getDetail()
  {
    return this;
  }

  @Override
  public AbstractTextAppender copyTo(AbstractTextAppender appender)
  {
    appender.appendChar('[');
    appendTo(appender);
    appender.appendChar(']');
    return appender.appendObject(statusObject);
  }

  @Override
  public void appendTo(AbstractTextAppender appender)
  {
    // The format without its last character is printed as a prefix, followed by the captured
    // value; for the class case, its canonical name is printed instead.
    final int i = reasonFormat.length() - 1;
    switch (reasonFormat.charAt(i))
    {
      case '\uEE11':
      case '\uEE55':
        appender.appendRange(reasonFormat, 0, i);
        appender.appendObject(reasonValue);
        break;
      case '\uEECC':
        appender.appendRange(reasonFormat, 0, i);
        appender.appendNullable(((Class) reasonValue).getCanonicalName());
        break;
      default:
        appender.appendNullable(reasonFormat);
    }
  }
}
