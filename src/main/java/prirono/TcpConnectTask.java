/*
 * Finishes a TCP connect for the digest handler. It first registers a stop task for the connection
 * on the handler in every case. A non-null connection result then becomes the handler's digest
 * state; a null result is reported as a "tcpconnect" failure and the connection is failed with
 * NEVER_MIND.
 */
package prirono;

import prirono.syncexec2.SyncHandle;
import prirono.syncexec2.SyncStatus;
import prirono.util.TaskFactory;

public class TcpConnectTask implements Runnable {

    final HttpAddress owner;
    private final DigestHandler listener;
    private final Connection2 connection;

    @Override
    public void run() {
        listener.addCompletion(TaskFactory.createRegistryStopTask(connection));
        PacketBase nts = connection.getResult();
        if (nts != null) {
            listener.setDigestState(nts);
        } else {
            listener.reportFailure(connection, "tcpconnect");
            connection.fail(SyncStatus.NEVER_MIND);
        }
    }

    TcpConnectTask(HttpAddress ha, DigestHandler hd, Connection2 cd) {
        owner = ha;
        listener = hd;
        connection = cd;
    }
}
