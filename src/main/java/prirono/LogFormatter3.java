/*
 * Formats three kinds of log records into a CharArray. Disconnect events become one
 * space-separated line, and sent-message status becomes a pipe-separated line with the level name,
 * timestamp and status object. Log entries become a header line followed by the payload or a stack
 * trace. The status and entry forms are passed to the given Transformer once they are built.
 */
package prirono;

import prirono.util.CharArray;
import prirono.util.DateTimeValue;

public final class LogFormatter3
   extends LogFormatter
   implements ResultCallback
{
   @Override
   public void formatPacket (CharArray bbuf, ZeroValue disconnectEvent) {
      bbuf.appendString("Disconnect ");
      bbuf.appendLong(disconnectEvent.getTimestamp());
      bbuf.appendChar2(' ');
      bbuf.appendString(disconnectEvent.label);
      bbuf.appendChar2(' ');
      bbuf.appendString(disconnectEvent.name);
      bbuf.appendChar2(' ');
      bbuf.appendString(disconnectEvent.tag);
   }

   @Override
   public void formatStatus (Transformer conv, CharArray buffer, ProtocolError status) {
      String label = LogFormat.levelName(status.getCode());
      buffer.appendString("Send Msg: ").appendString(label);
      buffer.appendString(" | Time: ");
      new DateTimeValue(status.getTime(), 0)
         .appendPattern(buffer, "yyyy-MM-dd HH:mm:ss.SSS");
      buffer.appendString(" | ").appendObject(status);
      conv.transform(buffer);
   }

   /**
    * The header is #:time | date | Level | Thread, with Desc added only when detail is set and the
    * logger name appended directly after, without a separator. A Throwable payload is reported as
    * a stack trace; any other payload is formatted and, if a cause is set, followed by an
    * auto-stacktrace. The Transformer sees the buffer before LogFormat.formatLogEntry adds
    * location, category and length, and line breaks are normalised to the platform separator last.
    */
   @Override
   public void formatEvent (Transformer dst, CharArray buffer, LogEntry logEntry,
                            long offset) {
      buffer.appendString("#:").appendLong(logEntry.time).appendString(" | ");
      new DateTimeValue(logEntry.resolveTime(offset), 0)
         .appendPattern(buffer, "yyyy-MM-dd HH:mm:ss.SSS");
      buffer.appendString(" | Level: ").appendString(LogFormat.levelName(logEntry.level));
      buffer.appendString(" | Thread: ").appendString(logEntry.source);
      if (logEntry.detail != null) {
         buffer.appendString(" | Desc: ").appendString(logEntry.detail);
      }
      if (logEntry.logger != null) {
         buffer.appendString(logEntry.logger);
      }
      buffer.appendString(LINE_SEPARATOR);
      Object data = logEntry.payload;
      if (data instanceof Throwable) {
         SystemClock4.report(buffer, (Throwable) data);
      } else {
         formatObject(buffer, data, false);
         buffer.appendString(LINE_SEPARATOR);
         if (logEntry.cause != null) {
            buffer.appendString("Auto-stacktrace:").appendString(LINE_SEPARATOR);
            SystemClock4.report(buffer, logEntry.cause);
         }
      }
      dst.transform(buffer);
      LogFormat.formatLogEntry(dst, buffer, logEntry.location, logEntry.category,
                               logEntry.getLength()
      );
      buffer.replaceLineBreaks(LINE_SEPARATOR);
   }

   private static final String LINE_SEPARATOR =
      System.getProperty("line.separator");
}
