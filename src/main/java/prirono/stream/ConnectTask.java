/*
 * Runs a deferred connect. It acts only if the handler's connecting flag is clear. It then sets
 * that flag, clears the session's launching flag and connects the session to the stored address
 * and port.
 */
package prirono.stream;

public class ConnectTask implements Runnable {
    final ConnectHandler handler;
    private final String address;
    private final int port;

    @Override
    public void run() {
        if (!ConnectHandler.isConnecting(this.handler)) {
            ConnectHandler.setConnecting(this.handler, true);
            OctoSystem.setLaunching(ConnectHandler.getSession(this.handler), false);
            OctoSystem.connectSystem(ConnectHandler.getSession(this.handler), this.address, this.port);
        }

    }

    ConnectTask(ConnectHandler handler, String address, int port) {
        this.handler = handler;
        this.address = address;
        this.port = port;
    }
}
