package prirono;

/**
 * Makes the requests and callbacks of one counter set; RequestTracker is the one kind.
 */
public interface RequestProvider {
}
