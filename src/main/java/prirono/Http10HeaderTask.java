/*
 * Runs when the stream reading an HTTP/1.0 response header finishes, and decides what happens to
 * the socket from that stream. If the stream is not done, the socket is shut down with the
 * stream's state. A done stream with a ready header must carry status 200; the socket then takes
 * the client id from the header, appends it to its URL path, switches to forwarding and is marked
 * ready. A non-200 status, or a done stream with no header, ends the socket with code 40104.
 */
package prirono;

import prirono.syncexec2.ShutdownState;

public class Http10HeaderTask implements Runnable {

    final Http10StreamSocket connection;

    @Override
    public void run() {
        // A socket that is already shut down is left alone, so a late run of this task has no
        // effect.
        if (connection.isShutdown())
            return;
        if (!Http10StreamSocket.getStream(connection).isDone()) {
            Logger.logLevel((new StringBuilder()).append("We shutdown ").append(connection).append(" because essential object ").append(Http10StreamSocket.getStream(connection)).append(" shutdown with status ").append(Http10StreamSocket.getStream(connection).getStatusName()).toString(), 10, "http10cc");
            // The stream is cast to ShutdownState, so in this branch it must also be of that type.
            Http10StreamSocket.dispatchGd(connection, (ShutdownState) Http10StreamSocket.getStream(connection));
        } else if (Http10StreamSocket.getStream(connection).isReady()) {
            HttpResponseHeader head = Http10StreamSocket.getStream(connection).getResult();
            if (head.getStatusCode() != 200) {
                Logger.logLevel((new StringBuilder()).append(connection).append(" received\n").append(head).append("\n from ").append(connection.getInputStream()).append(" but expected 200 OK - shutdown.").toString(), 10, "http10cc");
                Http10StreamSocket.checkStatus(connection, 40104);
            } else {
                Logger.logLevel((new StringBuilder()).append(connection).append(" received write header\n").append(head).append("\n from ").append(connection.getInputStream()).toString(), 15, "http10cc");
                String res_id = head.getHeader(Http10Stream.CLIENT_ID_HEADER);
                // An absent or empty client id keeps the host already set, and in both cases the
                // host is appended to the path next.
                if (res_id != null && res_id.length() > 0)
                    Http10StreamSocket.setHost(connection, res_id);
                // The host becomes one more path segment. For example, path "/h10" with host "abc"
                // becomes "/h10/abc".
                Http10StreamSocket.setUrl(connection, Http10StreamSocket.getUrl(connection).withPath((new StringBuilder()).append(Http10StreamSocket.getUrl(connection).path).append("/").append(Http10StreamSocket.getHost(connection)).toString()));
                Http10StreamSocket.setForwarding(connection, true);
                connection.ready = true;
                // Any initial data is handed to the parent only after forwarding is on and ready
                // is set, and before the finish task is arranged.
                if (connection.initialData != null)
                    Http10StreamSocket.getParent(connection).readUpTo(connection.initialData, connection.initialData.length());
                // The same finish task is scheduled to run after 5000 ms and is also registered,
                // wrapped by wrapOnce, as a completion of the socket.
                connection.getComponent().scheduleAfterDelay(5000L, Http10StreamSocket.getFinishTask(connection));
                connection.addCompletion(connection.getComponent().wrapOnce(Http10StreamSocket.getFinishTask(connection)));
            }
        } else {
            Logger.logLevel((new StringBuilder()).append("We shutdown ").append(connection).append(" because object ").append(Http10StreamSocket.getStream(connection)).append("shutdown but no header was read from ").append(connection.getInputStream()).toString(), 10, "http10cc");
            Http10StreamSocket.checkStatus(connection, 40104);
        }
    }

    Http10HeaderTask(Http10StreamSocket http10socketconnection) {
        connection = http10socketconnection;
    }
}
