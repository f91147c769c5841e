package prirono;

/**
 * Runs once the /write/FIN request was answered with 200: the write channel ends normally.
 */
public class CloseCompletion implements Runnable {
    final HttpWriteChannel owner;

    CloseCompletion(HttpWriteChannel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        HttpWriteChannel.setActiveRequest(owner, null);
        HttpWriteChannel.reportError(owner, 40001);
    }
}
