package prirono.util;

import java.util.ConcurrentModificationException;

/**
 * Thrown by an iterator that finds its collection changed by someone else.
 */
public final class ConcurrentModifiedError extends ConcurrentModificationException {

    private static final long serialVersionUID = 1L;

    public ConcurrentModifiedError() {
        super("Collection changed outside the iterator");
    }
}
