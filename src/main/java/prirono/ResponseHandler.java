package prirono;

/**
 * Runs when the reply header of a "/read/n" request has arrived: a 200 reply's body becomes the
 * channel's reader and the socket's read handler is told, a 204 ends the incoming data; any other
 * reply is a protocol error.
 */
public class ResponseHandler implements Runnable {
    final Http11ReadChannel owner;

    ResponseHandler(Http11ReadChannel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        final SocketProvider request = Http11ReadChannel.getRequest(owner);
        final HttpResponseHeader header = request.getHeaders();
        if (header != null && header.getStatusCode() == 200) {
            // A chunked body (length -1) is read without limit; an empty one carries no data and
            // the request's end issues the next read.
            final long length = header.getContentLength("GET");
            if (length != 0) {
                final HttpStreamReader2 reader = new HttpStreamReader2(owner.getComponent(), request, length);
                Http11ReadChannel.setReader(owner, reader);
                reader.start();
                HttpStreamSocket.startSenderLoop(Http11ReadChannel.getSocket(owner));
            }
        } else if (header != null && header.getStatusCode() == 204) {
            // 204 is the peer's end of data: reads return -1 from now on.
            Http11ReadChannel.complete(owner, 40001);
            HttpStreamSocket.startSenderLoop(Http11ReadChannel.getSocket(owner));
        } else {
            Logger.logLevel((Object) ("Protocol error: Client received response\n" + header + "\nfrom "
                    + Http11ReadChannel.getSocket(owner).remoteName()), 10, "httpstream");
            Http11ReadChannel.complete(owner, 40104);
        }
    }
}
