/*
 * When run, reports an endpoint's shutdown to a registry, registering a status built from the
 * endpoint's reason if one is set, or else a stop status tied to the endpoint.
 */
package prirono.util;

public class AsyncResultTask implements Runnable {

    private final prirono.syncexec2.ShutdownEndpoint source;
    private final prirono.syncexec2.ShutdownRegistry callback;

    AsyncResultTask(prirono.syncexec2.ShutdownEndpoint p_source, prirono.syncexec2.ShutdownRegistry p_callback) {
        source = p_source;
        callback = p_callback;
    }

    @Override
    public void run() {
        Object cause = source.getReason();
        // A null reason takes the stop branch.
        if (cause != null) {
            callback.register(prirono.syncexec2.SyncStatus.causedBy(source, cause));
        } else {
            callback.register(prirono.syncexec2.SyncStatus.STOP_CALLED.withCause(source));
        }
    }
}
