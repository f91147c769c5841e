package prirono.syncexec2;

/**
 * Runs whenever the statistics of the scope it is added to are gathered.
 */
public interface Hook extends Runnable {
}
