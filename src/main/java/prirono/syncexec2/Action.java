package prirono.syncexec2;

/**
 * A Runnable that the executor defers, runs or hands on as a unit of work.
 */
public interface Action extends Runnable {
}
