package prirono.syncexec2;

import prirono.util.AbstractTextAppender;

/**
 * Pairs a setter that takes an AbstractTextAppender with a getter that returns Object.
 */
public interface ValueSource {
    void setValue(AbstractTextAppender s);
    Object getValue();
}
