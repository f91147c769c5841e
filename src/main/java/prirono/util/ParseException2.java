package prirono.util;

import java.io.IOException;

/**
 * Description of a parse-error caused by an IOException.
 *
 *
 */
public final class ParseException2 extends ChainedException {

    /**
     * Kept separately: getCause stays null unless initCause is called.
     */
    public final IOException cause2;

    public ParseException2(final NamedSource source, final IOException cause) {
        super(source, "While parsing: " + cause.getMessage());
        this.cause2 = cause;
    }

}
