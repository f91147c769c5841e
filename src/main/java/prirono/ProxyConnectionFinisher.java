package prirono;

/**
 * Shutdown hook of a probe through a proxy: the first probe that succeeds gives the connector
 * its proxy configuration; when the last one fails, the connector fails.
 */
final class ProxyConnectionFinisher implements Runnable {
    final ProxyConnector owner;
    private final EndPoint proxy;
    private final HttpProxyTest probe;

    ProxyConnectionFinisher(final ProxyConnector owner, final EndPoint proxy, final HttpProxyTest probe) {
        this.owner = owner;
        this.proxy = proxy;
        this.probe = probe;
    }

    @Override
    public void run() {
        if (owner.isShutdown()) return;
        if (probe.isDone()) {
            ProxyConnector.setProxies(owner, new ProxyConfig2(proxy, owner.getComponent().now(), probe.toXml(),
                    probe.isActive(), probe.isFinished()));
            ProxyConnector.checkAttempt(owner, 40001);
            return;
        }
        final int left = ProxyConnector.getAttemptCount(owner) - 1;
        ProxyConnector.setAttemptCount(owner, left);
        if (left == 0) ProxyConnector.checkAttempt(owner, 40121);
    }
}
