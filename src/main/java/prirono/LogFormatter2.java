/*
 * Formats log output into a CharArray: formatStatus writes a busy-loop notice only for status code
 * 6, and formatEvent writes a null, throwable or object payload with its description, then runs
 * the transformer and appends the entry's location, category and level.
 */
package prirono;

import prirono.util.CharArray;

/**
 * Formats log entries and status messages into a character buffer.
 */

public final class LogFormatter2 extends LogFormatter implements ResultCallback {
  @Override
  public final void formatStatus(final Transformer sequence, final CharArray descriptions, final ProtocolError status) {
    switch (status.getCode()) {
      default:
        break;
      case 6:
        final String levelName = LogFormat.levelName(status.getCode());
        descriptions.appendNullable("Sender Msg: ").appendNullable(levelName).appendNullable(
            "Busy loop detected. Turns off logs");
        break;
    }
  }

  @Override
  public final void formatEvent(final Transformer format, final CharArray descriptions, final LogEntry message, final long timeLow32bits) {
    if (message.payload == null) {
      descriptions.appendNullable("Desc: ").appendNullable(message.detail).appendNullable("\nnull logged");
    }
    else if (message.payload instanceof Throwable) {
      descriptions.appendNullable("Desc: ").appendNullable(message.detail).appendChar('\n');
      SystemClock4.report(descriptions, (Throwable) message.payload);
    }
    else {
      // The detail and its colon are skipped when null or blank, so such an entry starts with the
      // formatted object itself.
      if (message.detail != null && message.detail.trim().length() != 0)
        descriptions.appendNullable(message.detail).appendNullable(":\n");
      formatObject(descriptions, message.payload, true);
      // A separate cause gets its own stack trace after the object, labelled with the entry's
      // level name.
      if (message.cause != null) {
        descriptions.appendNullable("\nAutoStackTrace: (Level: ").appendNullable(LogFormat.levelName(message.getLength()))
            .appendNullable(")\n");
        SystemClock4.report(descriptions, message.cause);
      }
    }
    // The transformer works on the message text before the location and category are appended.
    format.transform(descriptions);
    LogFormat.formatLogEntry(format, descriptions, message.location, message.category, message.getLength());
  }
}
