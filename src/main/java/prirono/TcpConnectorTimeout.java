package prirono;

/** A connect still pending after its time frees its slot; the connect itself goes on. */
final class TcpConnectorTimeout implements Runnable {
    final RetryController controller;

    TcpConnectorTimeout(final RetryController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        Logger.logLevel((Object) ("TcpConnectorLimiter timeout for " + RetryController.getConnection(controller)), 15, "TCPConLimt");
        RetryController.getOwner(controller).release(controller);
    }
}
