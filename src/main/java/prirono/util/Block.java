package prirono.util;

/**
 * A block registered for a channel; {@link BlockPayload} carries it as a payload.
 */
public interface Block {
}
