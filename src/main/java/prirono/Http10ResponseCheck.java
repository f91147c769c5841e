package prirono;

import prirono.syncexec2.SyncConnector;

/**
 * Runs when the reply header of one HTTP/1.0 post was read (or not): a 200 reply ends the post
 * as done, anything else ends it with the connector's status or 40104, as Http10HeaderTask does.
 */
final class Http10ResponseCheck implements Runnable {
    final SessionStarter owner;
    private final SyncConnector connector;
    private final PacketBase transport;

    Http10ResponseCheck(final SessionStarter owner, final SyncConnector connector, final PacketBase transport) {
        this.owner = owner;
        this.connector = connector;
        this.transport = transport;
    }

    @Override
    public void run() {
        final HttpPostConnection post = SessionStarter.getOwner(owner);
        if (!connector.isDone()) {
            HttpPostConnection.dispatchGd(post, connector);
        } else if (connector.isReady() && connector.getResult().getStatusCode() == 200) {
            HttpPostConnection.checkStatus(post, 40001);
        } else {
            Logger.logLevel(post + " got no 200 reply from " + transport, 10, "http10cc");
            HttpPostConnection.checkStatus(post, 40104);
        }
    }
}
