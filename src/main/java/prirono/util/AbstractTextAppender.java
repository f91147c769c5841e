package prirono.util;

/**
 * Abstract base class for visitor which just implements an append operation for primitive types (ignoring generic internal types),
 * which can be used for building a string representation into.
 */
public abstract class AbstractTextAppender {
    /**
     * Abstract routine, which appends a character to the end of this string.
     *
     * @param one first character to write
     * @return the appender to which this is appended
     */
    public abstract AbstractTextAppender appendChar(char one);

    /**
     * A hook called before bulk appends; it does nothing here, and subclasses may pre-size
     * storage.
     */
    protected void reserve(int count) {
    }

    public abstract AbstractTextAppender appendString(String val);

    /** Appends the object as {@link #appendObject} does. */
    public AbstractTextAppender append(Object value) {
        return appendObject(value);
    }

    /** Appends the text as {@link #appendNullable} does. */
    public AbstractTextAppender appendText(String text) {
        return appendNullable(text);
    }

    /**
     * Open routine, which appends an object to the end of this string.
     *
     * @param value the object to append
     * @return the appender to which this is appended
     */
    final public AbstractTextAppender appendObject(Object value) {
        // TextAppender values copy themselves in; anything else goes through String.valueOf, so
        // null appends "null".
        if (value instanceof TextAppender) {
            return appendFormatted((TextAppender) value);
        }
        return appendString(String.valueOf(value));
    }

    /**
     * Open routine, which appends an int to the end of this string
     *
     * @param val the int value to write
     * @return the appender to which this is appended
     */
    public AbstractTextAppender appendInt(int val) {
        return appendString(String.valueOf(val));
    }

    public AbstractTextAppender appendRepeated(char c, int reps) {
        reserve(reps);
        for (int i = 0; i < reps; i++) {
            appendChar(c);
        }
        return this;
    }

    /**
     * Open routine, which appends a string to the end of this string.
     *
     * @param subString the substring to append to this one
     * @param from start character in the {@code subString} (inclusive)
     * @return the appender to which this is appended
     */
    final public AbstractTextAppender appendFrom(String subString, int from) {
        return appendRange(subString, from, subString.length());
    }

    /**
     * Open routine, which appends a long to the end of this string.
     *
     * @param val the long value to write
     * @return the appender to which this is appended
     */
    public AbstractTextAppender appendLong(long val) {
        // Longs that fit in an int go through appendInt, so an override of appendInt also covers
        // them.
        return val == (int) val ? appendInt((int) val) : appendString(String.valueOf(val));
    }

    public AbstractTextAppender appendRange(String val, int from, int to) {
        // to is exclusive.
        return appendString(val.substring(from, to));
    }

    public AbstractTextAppender appendChars(char[] chars, int from, int length) {
        return appendString(new String(chars, from, length));
    }

    /**
     * Open routine, which appends a code point to the end of the visitor.
     *
     * @param one code point to write
     * @return the appender to which this is appended
     */
    public AbstractTextAppender appendCodePoint(int one) {
        // Values up to 0xFFFF fit in one char; larger code points are appended as a string.
        if (one <= 0xFFff) {
            appendChar((char) one);
        } else {
            // Code points outside the basic plane are appended as a string
            appendString(prirono.util.CodePoints.asString(one));
        }
        return this;
    }

    /**
     * Open routine, which appends a nullable string to the end of this string.
     *
     * @param subString the substring to append to this one
     * @return the appender to which this is appended
     */
    final public AbstractTextAppender appendNullable(String subString) {
        // null appears as "(null)", unlike appendObject, which writes "null".
        return appendString((subString == null) ? "(null)" : subString);
    }

    /**
     * Open routine, which appends the content to it.
     *
     * @param arb
     * @return the appender to which this is appended
     */
    final public AbstractTextAppender appendFormatted(TextAppender arb) {
        if (arb == null) {
            return appendString("(null)");
        }
        // arb writes its own content into this appender.
        arb.copyTo(this);
        return this;
    }
}
