package prirono;

/**
 * Marker for a receiver of connection events.
 */
public interface EventSink {
}
