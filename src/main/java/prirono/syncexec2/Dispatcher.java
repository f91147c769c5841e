package prirono.syncexec2;

/**
 * The dispatcher that a request hands its replies to.
 */
public interface Dispatcher {
}
