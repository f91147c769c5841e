package prirono.syncexec2;

import prirono.util.AbstractTextAppender;

/**
 * Pairs a method that appends this link's own text to an AbstractTextAppender with a getter that
 * returns Object.
 */
public interface ValueSource {
    void appendTo(AbstractTextAppender s);
    Object getValue();
}
