package prirono;

/**
 * A failure of the platform's buffer handling, as reported by PlatformApi.getBufferError.
 */
public final class BufferException extends Exception {
}
