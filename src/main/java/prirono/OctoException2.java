package prirono;

/**
 * Unchecked exception with a descriptive message.
 */
public final class OctoException2 extends RuntimeException {
    /**
     * Construct an exception with a descriptive error message.
     * 
     * @param message
     *            a description of the reason for the exception.
     */
    public OctoException2(String message) {
        // Only a message is stored; no cause is attached.
        super(message);
    }
}
