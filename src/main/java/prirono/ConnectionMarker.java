package prirono;

/**
 * Marker interface for one of our own connections.
 */

public interface ConnectionMarker extends Measurable {}
