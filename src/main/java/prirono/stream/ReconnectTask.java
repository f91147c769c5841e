/*
 * Reconnects the system to the same address and port. When run, it advances the system's progress,
 * clears its connecting flag and connects again.
 */
package prirono.stream;

import prirono.Logger;

public class ReconnectTask implements Runnable {
    final OctoSystem session;
    private final String address;
    private final int port;

    @Override
    public void run() {
        OctoSystem.tickProgress(this.session);
        Logger.log((Object) "Re-connecting to the same addrees and port after wait.", 15, "osys");
        OctoSystem.setConnecting(this.session, false);
        OctoSystem.connectSystem(this.session, this.address, this.port);
    }

    ReconnectTask(OctoSystem session, String address, int port) {
        this.session = session;
        this.address = address;
        this.port = port;
    }
}
