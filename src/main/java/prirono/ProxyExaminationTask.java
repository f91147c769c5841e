package prirono;

/**
 * Runs when a connector to a proxy examination server finishes: the first that succeeds selects
 * its server; when every one of the group has failed, the selector tries the next group.
 */
final class ProxyExaminationTask implements Runnable {
    final ProxyServerSelector selector;
    private final ProxyConnector connector;
    private final IpAddress2 server;

    ProxyExaminationTask(final ProxyServerSelector selector, final ProxyConnector connector, final IpAddress2 server) {
        this.selector = selector;
        this.connector = connector;
        this.server = server;
    }

    @Override
    public void run() {
        if (selector.isShutdown()) return;
        if (connector.isDone()) {
            Logger.logLevel("Selected proxy examination server " + server, 15, "pe.SerSel");
            ProxyServerSelector.select(selector, server, connector.getProxies());
            ProxyServerSelector.isStoppedWith(selector, 40001);
        } else if (--selector.attemptCount == 0) {
            ProxyServerSelector.advance(selector);
        }
    }
}
