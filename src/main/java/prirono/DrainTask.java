package prirono;

public class DrainTask implements Runnable {

    final Http10StreamSocket2 socket;

    /**
     * Queued by updateHandler: lets a new cleanup be queued, and has the read handler take the
     * request data that is buffered.
     */
    @Override
    public void run() {
        Http10StreamSocket2.setCleanupScheduled(socket, false);
        if (Http10StreamSocket2.checkBufferedData(socket))
            socket.dispatch(true, false);
    }

    DrainTask(Http10StreamSocket2 q) {
        socket = q;
    }
}
