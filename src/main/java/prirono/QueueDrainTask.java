package prirono;

import prirono.collect.util.HashObjectSet;

/**
 * Shutdown hook of a connection group: its examination is over, so a delayed proxy gets its
 * turn; the callback runs once no examination is pending.
 */
final class QueueDrainTask implements Runnable {
    final ProxyAddedListener listener;

    QueueDrainTask(final ProxyAddedListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        final TcpProxyExaminer owner = ProxyAddedListener.getOwner(listener);
        TcpProxyExaminer.setExaminedCount(owner, TcpProxyExaminer.getExaminedCount(owner) - 1);
        TcpProxyExaminer.setRetryDelay(owner, TcpProxyExaminer.getRetryDelay(owner) - 1);
        final HashObjectSet delayed = TcpProxyExaminer.getDelayedProxies(owner);
        if (delayed.size() > 0 && !owner.isShutdown()) {
            // The delayed proxy was counted when it was put aside; handle counts it again.
            TcpProxyExaminer.setRetryDelay(owner, TcpProxyExaminer.getRetryDelay(owner) - 1);
            listener.handle(delayed.removeFirst());
        } else if (TcpProxyExaminer.getRetryDelay(owner) == 0 && !owner.isShutdown()) {
            TcpProxyExaminer.getCallback(owner).schedule(0);
        }
    }
}
