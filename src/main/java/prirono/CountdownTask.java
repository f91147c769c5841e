package prirono;

/**
 * Posted after every proxy has been handed to the connector: drops the initial count, so the
 * connector fails once no probe is left running.
 */
final class CountdownTask implements Runnable {
    final ProxyConnector owner;

    CountdownTask(final ProxyConnector owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        final int left = ProxyConnector.getAttemptCount(owner) - 1;
        ProxyConnector.setAttemptCount(owner, left);
        if (left == 0) ProxyConnector.checkAttempt(owner, 40121);
    }
}
