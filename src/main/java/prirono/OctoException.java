package prirono;

/**
 * Checked exception naming the object whose state caused it.
 */
public final class OctoException extends Exception {
    public OctoException(Object source) {
        super(String.valueOf(source));
    }
}
