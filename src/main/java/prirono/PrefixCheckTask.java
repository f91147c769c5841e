package prirono;

/**
 * Checks the two-byte prefix the peer sends back and hands the socket to the owner only when it
 * matches.
 */
public class PrefixCheckTask implements Runnable {
    final RelayConnector owner;
    private final prirono.syncexec2.BufferedComponent stream;
    private final PacketBase socket;

    @Override
    public void run() {
        // A failed prefix read shuts the socket down and reports a "readprefix" failure to the owner.
        if (!this.stream.isDone()) {
            this.socket.requestShutdown();
            this.owner.reportFailure(this.stream, "readprefix");
        } else {
            try {
                short num = this.stream.getBufferSource().readShort();
                // The peer must echo the owner's stream id. Any other value shuts the socket down
                // and reports status 40104.
                if (num != RelayConnector.getStreamId(this.owner)) {
                    Logger.logLevel(
                            (Object) ("Aborting " + this.socket + ": sent prefix " + RelayConnector.getStreamId(this.owner) + ", but received "
                                    + num), 15, "socksys");
                    this.socket.requestShutdown();
                    RelayConnector.isUsable(this.owner, 40104);
                } else {
                    this.owner.handleResult(this.socket);
                }
            } catch (prirono.util.BufferEmptyException e) {
                // If the buffer turns out empty after a successful read, the socket is still
                // shut down and status 40025 reported.
                Logger.logFull(e, "This can't happen", 5, "socksys");
                this.socket.requestShutdown();
                RelayConnector.isUsable(this.owner, 40025);
            }
        }
    }

    PrefixCheckTask(RelayConnector owner, prirono.syncexec2.BufferedComponent stream, PacketBase socket) {
        this.owner = owner;
        this.stream = stream;
        this.socket = socket;
    }
}
