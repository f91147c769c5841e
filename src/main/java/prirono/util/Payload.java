package prirono.util;

/**
 * Marker interface for a payload.
 *
 */
public interface Payload {
}
