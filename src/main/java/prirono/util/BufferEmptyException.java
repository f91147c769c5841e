package prirono.util;

/**
 * Thrown by a read that needs more bytes than the buffer or stream still holds.
 */
public final class BufferEmptyException extends DecodeException {

    public BufferEmptyException(final String text) {
        super(text);
    }

    public BufferEmptyException() {
        this("Buffer empty");
    }
}
