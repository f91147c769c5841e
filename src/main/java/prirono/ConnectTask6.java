package prirono;

/**
 * Ends the handshake stage of an SSL connection: the session's state is handed to the connection
 * on the connection's own component.
 */
public class ConnectTask6 implements Runnable {
    private final SslStartConnection owner;

    ConnectTask6(SslStartConnection owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.component.scheduleMT(new DispatchTask5(this));
    }

    static SslStartConnection ownerOf(ConnectTask6 task) {
        return task.owner;
    }
}
