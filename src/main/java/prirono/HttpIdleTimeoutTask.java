/*
 * Ends the HTTP stream with TIMEOUT status when run. The log text says no HTTP message arrived for
 * 40000 ms, but that number is a literal in the message.
 */
package prirono;

import prirono.syncexec2.StatusCodes;

public class HttpIdleTimeoutTask implements Runnable {

    final HttpWriteChannel2 stream;

    @Override
    public void run() {
        Logger.logLevel((new StringBuilder()).append("We shutdown ").append(stream).append(" because no HTTP message has been received for ").append(40000).append(" milliseconds").toString(), 10, "httpstream");
        HttpWriteChannel2.handleStatusFor(stream, StatusCodes.TIMEOUT);
    }

    HttpIdleTimeoutTask(HttpWriteChannel2 q) {
        stream = q;
    }
}
