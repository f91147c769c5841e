package prirono;

/**
 * Unchecked exception thrown where an object does not offer the operation asked of it.
 */
public class PrironoException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PrironoException() {
        super();
    }
}
