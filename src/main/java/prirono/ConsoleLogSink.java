/*
 * Formats log records through the log source and the current formatter, then prints them to the
 * console. A record's level is the low seven bits of its length field, and records above the
 * configured maximum are dropped. A record above level 5 without bit 0x400 goes to standard output
 * unless nostdout is set. Every other record goes to standard error. Formatting and printing run
 * under a lock because a single character buffer is reused for every record.
 */
package prirono;

import prirono.util.CharArray;
import prirono.util.ConfigParser;
import prirono.util.xml.XmlElement;

/**
 * Writes log records to standard output and standard error.
 */
public final class ConsoleLogSink implements LogSink {
  private final int maxLevel;
  private final Monitor lock = Monitor.create(this);
  private final CharArray buffer = new CharArray();
  private Transformer formatter = Transformer.defaultInstance;
  private boolean stringsLoaded;
  private final ResultCallback logSource;
  private final boolean noStdout;

  public ConsoleLogSink(final ResultCallback theLogSource, final XmlElement config) {
    this.logSource = theLogSource;
    this.stringsLoaded = !Transformer.enabled;
    this.noStdout = ConfigParser.getBoolOr(config, "nostdout", false);
    // When the config does not set them, nostdout defaults to false and maxloglevel defaults to
    // 100.
    this.maxLevel = ConfigParser.getIntOr(config, "maxloglevel", 100);
  }

  //-------------------------------------------------------

  @Override public void reload() {
  }

  //-------------------------------------------------------

  @Override public void flush() {
    System.out.flush(); System.err.flush();
  }

  //-------------------------------------------------------

  @Override public void close() {
    flush();
  }

  //-------------------------------------------------------
  
  @Override public void write(final ByteSink buf) {
    // skip records above the configured level
    if ((buf.getLength()&0x7f) > maxLevel) {
      return;
    }
    synchronized (this.lock) {
      loadStrings();
      
      if ((buf.getLength()&0x7f)>5 && (buf.getLength() & 0x400) != 1024) {
        if (!this.noStdout && formatRecord(buf)) {
          System.out.print(this.buffer.toString());
        }
      } else if (formatRecord(buf)) {
        // Standard output is flushed first, so stdout text written earlier appears before the
        // error text.
        System.out.flush(); System.err.print(this.buffer.toString()); System.err.flush();
      }
    }
  }

  //-------------------------------------------------------

  private boolean formatRecord(final ByteSink buf) {
    this.buffer.clear();
    this.logSource.onResult(this.formatter, this.buffer, buf, 0L);
    this.formatter.transform(this.buffer);
    final boolean anything;
    if (this.buffer.length() == 0) {
      anything = false;
    } else {
      // A newline is added only when the output is not empty, so a record that formats to nothing
      // prints nothing rather than a blank line.
      this.buffer.appendChar2('\n');
      anything = true;
    }
    return anything;
  }
  
  //-------------------------------------------------------

  public void loadStrings() {
    // load the string table on first use
    if (!this.stringsLoaded && !("android-sdk-130417A@v313.strings".equals("unknown"))) {
      // The flag is set before the attempt, so a failed load is not retried on later records.
      this.stringsLoaded = true;
      try {
        this.formatter = new StringTable("android-sdk-130417A@v313.strings");
      } catch (final Exception e) {
        // On failure the error is logged at level 15 and the default formatter stays in use.
        Logger.logLevel(
          (Object) ("No deobfuscation is done as we are missing the string file: " + e), 
          15, "ConsoleSnd");
      }
    }
  }
}
