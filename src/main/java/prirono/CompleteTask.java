package prirono;

/**
 * Runs once a write request was answered with 200: the channel takes the next write, or sends
 * the close request that finish() stored meanwhile.
 */
public class CompleteTask implements Runnable {
    final HttpWriteChannel owner;

    CompleteTask(HttpWriteChannel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        HttpWriteChannel.setActiveRequest(owner, null);
        HttpWriteChannel.setOpen(owner, true);
        if (HttpWriteChannel.isClosing(owner))
            HttpWriteChannel.dispatchRequest(owner, HttpWriteChannel.getCloseRequest(owner), new CloseCompletion(owner));
        else
            HttpStreamSocket.startProberLoop(HttpWriteChannel.getConnection(owner));
    }
}
