package prirono;

import prirono.syncexec2.StatusCodes;

public class IdleTimeoutTask implements Runnable {

    final HttpReadChannel channel;

    @Override
    public void run() {
        // Re-armed by every request, so it only fires after 30000 ms without one.
        Logger.logLevel("We shutdown " + channel + " because no HTTP message has been received for 30000 milliseconds", 10, "httpstream");
        HttpReadChannel.dispatchStatus(channel, StatusCodes.TIMEOUT);
    }

    IdleTimeoutTask(HttpReadChannel q) {
        channel = q;
    }
}
