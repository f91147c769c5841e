package prirono;

/**
 * Thrown when a connection is neither failed nor ready yet.
 */
public final class NotReadyException extends Exception {
}
