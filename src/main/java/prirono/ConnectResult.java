package prirono;

/**
 * One state of a ProxyExaminer4: the examined proxy, the configuration in use, whether the
 * examination has finished, when this state was reached, and whether a proxy was found.
 */
public final class ConnectResult {
    public final ProxyConfig proxy;
    public final ProxyConfig config;
    public final boolean done;
    public final long time;
    public final boolean valid;

    ConnectResult(ProxyConfig proxy, ProxyConfig config, boolean done, long time) {
        this.proxy = proxy;
        this.config = config;
        this.done = done;
        this.time = time;
        this.valid = proxy != null;
    }

    @Override
    public String toString() {
        return config + (done ? " done" : " examining") + " at " + time;
    }
}
