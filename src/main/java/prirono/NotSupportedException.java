/*
 * Unchecked exception that carries no message and no cause.
 */
package prirono;

public class NotSupportedException extends RuntimeException {
    public NotSupportedException() {
    }
}
