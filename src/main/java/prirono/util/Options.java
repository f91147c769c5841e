package prirono.util;

/**
 * Marker interface for the options given to StreamFactory.create.
 */
public interface Options {
}
