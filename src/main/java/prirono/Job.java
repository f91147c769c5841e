package prirono;

/**
 * A unit of work submitted to the application object.
 */
public interface Job extends Runnable {
}
