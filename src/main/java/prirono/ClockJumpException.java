package prirono;

/**
 * Thrown when OS time jumps or runs at a rate that the local clock does not confirm.
 */
public final class ClockJumpException extends Exception {
}
