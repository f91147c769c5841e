/*
 * Adapts an AbstractTextAppender to java.io.Writer by passing each write straight to the appender;
 * flush and close do nothing to the appender.
 */
package prirono.util;

import java.io.Writer;

public final class CharWriterAdapter extends Writer {

    private final AbstractTextAppender sink;

    public CharWriterAdapter(final AbstractTextAppender sink) {
        this.sink = sink;
    }

    public void flush() {}

    public void close() {}

    public void write(final char[] cbuf, final int off, final int len) {
        this.sink.appendChars(cbuf, off, len);
    }

    public void write(final String str, final int off, final int len) {
        this.sink.appendRange(str, off, len);
    }

    public void write(final int c) {
        this.sink.appendChar((char) c);
    }
}
