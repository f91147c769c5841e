package prirono.util;

/**
 * Marker interface of the factories that StreamFactory hands out.
 */
public interface Factory {
}
