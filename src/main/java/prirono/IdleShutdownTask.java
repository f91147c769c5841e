package prirono;

import prirono.syncexec2.StatusCodes;

public class IdleShutdownTask implements Runnable {

    final Http10StreamSocket2 socket;

    @Override
    public void run() {
        // Re-armed by every request, so it only fires after 60000 ms without one.
        Logger.logLevel("We shutdown " + socket + " because no HTTP message has been received for 60000 milliseconds", 10, "http10sc");
        Http10StreamSocket2.complete(socket, StatusCodes.TIMEOUT);
    }

    IdleShutdownTask(Http10StreamSocket2 q) {
        socket = q;
    }
}
