/*
 * Exception whose message can start with a source prefix and whose cause is held in its own field
 * rather than in Throwable's. The prefix comes from a string or from NamedSource.describe(). It
 * can be set after construction by withSource or withSourceIfAbsent. getMessage and toString both
 * prepend it, and toString shows the cause's text in place of the message once a cause is set.
 */
package prirono.util;

import prirono.util.xml.AttributeHolder;

/**
 * ChainedException is an Exception with an optional source prefix.
 *
 * It supports cause-chaining.
 *
 */
public class ChainedException extends Exception {

    private Throwable cause;
    private final String text;
    private String prefix;

    /**
     * Chain external cause
     * @param cause
     */
    public final Throwable initCause(final Throwable cause) {
        // Overwrites any earlier cause, so repeated calls are accepted and the last one wins.
        this.cause = cause;
        return this;
    }

    public ChainedException(final String context, final String shorttext) {
        super(shorttext);
        cause = null;
        this.prefix = context;
        this.text = shorttext;
    }

    /**
     * Construct exception with single description.
     *
     * @param text internal description of condition.
     */
    public ChainedException(final String text) {
        super(text);
        cause = null;
        this.text = text;
        this.prefix = null;
    }

    public final ChainedException withSource(final NamedSource prefix) {
        if (prefix != null) {
            this.prefix = prefix.describe();
        }
        return this;
    }

    public final ChainedException withSourceIfAbsent(final NamedSource prefix) {
        // Keeps a prefix that is already set and only fills one in when none exists, unlike
        // withSource, which replaces it.
        if (this.prefix == null) {
            this.prefix = prefix.describe();
        }
        return this;
    }

    public ChainedException(NamedSource prefix, final String text) {
        this(prefix != null ? prefix.describe() : null, text);
    }

    private String prefixText() {
        // Prefixes up to 100 characters are followed by ': ' on the same line, while longer ones
        // end with ':' and a line break, so a 150-character prefix pushes the message onto the
        // next line.
        return prefix == null ? "" : (prefix.length() <= 100 ? (prefix + ": ") : (prefix + ":\n"));
    }

    public final String toString() {
        final String tail = cause != null ? cause.toString() : text;
        return prefixText() + tail;
    }

    public final Throwable getCause() {
        return cause;
    }

    public final String getMessage() {
        return prefixText() + text;
    }

    public ChainedException(final AttributeHolder prefix, final String name, final String textValue) {
        this(prefix.getAttributeNode(name), textValue);
    }

}
