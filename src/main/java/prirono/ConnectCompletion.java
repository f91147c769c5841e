/*
 * Runs when a connect attempt finishes. It first reports the handler's status to the connection,
 * then either gives the connection a new Http10StreamSocket over the resulting packet base or
 * reports the failure. A missing result also fails the handler with CONNECT_FAILED, while a result
 * that is already shut down is only reported.
 */
package prirono;

import prirono.syncexec2.SyncStatus;
import prirono.syncexec2.StatusCodes;
import prirono.syncexec2.ShutdownState;
import prirono.syncexec2.StatusFactory;

public class ConnectCompletion implements Runnable {
    final Http10Stream owner;
    private final Connection2 connection;
    private final DigestHandler request;
    private final ConnectionOptions route;
    private final String label;

    ConnectCompletion(Http10Stream stream, Connection2 connection, DigestHandler handler, ConnectionOptions options, String label) {
        this.owner = stream;
        this.connection = connection;
        this.request = handler;
        this.route = options;
        this.label = label;
    }

    @Override
    public void run() {
        connection.report(StatusFactory.fromContext((ShutdownState) request));
        final PacketBase target = request.getDigestState();
        if (target != null) {
            if (target.isShutdown()) {
                connection.reportFailure(target, "connect");
            } else {
                final Http10StreamSocket socket = new Http10StreamSocket(owner, owner.base, route, target, label);
                connection.handleResult(socket);
            }
        } else {
            connection.reportFailure(request, "connect");
            request.fail(StatusCodes.CONNECT_FAILED);
        }
    }
}
