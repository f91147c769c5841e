package prirono;

/**
 * Told about a component's timeout; ComponentWithTimeout keeps one.
 */
public interface TimeoutHandler {
}
