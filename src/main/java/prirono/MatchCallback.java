package prirono;

/**
 * A callback interface for matched workers.
 */
public interface MatchCallback {
    /**
     * Callback method.
     * 
     * @param from
     *            the balancer the matches belong to.
     * @param workers
     *            the array of workers found.
     * @param unmodifiable
     *            true if <em>workers</em> should not be modified.
     */
    public boolean accept(TaskBalancer from, WorkQueueConnection[] workers, boolean unmodifiable);
}
