package prirono;

import prirono.syncexec2.RunnableComponent;
import prirono.syncexec2.ShutdownState;
import prirono.syncexec2.SyncConnector;
import prirono.util.BufferEmptyException;
import prirono.util.DataReader;

/**
 * One HTTP/1.0 POST of a Http10StreamSocket: the bytes taken from the sink (or the /FIN post) go
 * out as the request body, and the post ends with the check of the reply header.
 */
final class HttpPostConnection extends RunnableComponent {
    private final Http10StreamSocket socket;
    final SocketProvider request;
    private PacketBase route;
    private SyncConnector connector;

    HttpPostConnection(final Http10StreamSocket socket, final DataReader sink, final int count, final boolean fin)
            throws BufferEmptyException {
        super(socket.getComponent());
        this.socket = socket;
        final HttpRequestHeader header = fin ? Http10StreamSocket.getFinRequest(socket)
                : Http10StreamSocket.buildPostFor(socket, sink.readBytes(count));
        request = Http10StreamSocket.getUrl(socket).openStream(socket.getComponent(), header);
    }

    @Override
    protected void onInit() {
        // The session starts once the request has its connection; a failed request ends the post
        // with its status.
        startSimple(request, new SessionStarter(this));
    }

    static Http10StreamSocket getSocket(final HttpPostConnection post) {
        return post.socket;
    }

    static void setRoute(final HttpPostConnection post, final PacketBase route) {
        post.route = route;
    }

    static void setConnector(final HttpPostConnection post, final SyncConnector connector) {
        post.connector = connector;
    }

    static boolean checkStatus(final HttpPostConnection post, final int code) {
        return post.shutdownWithCode(code);
    }

    static boolean dispatchGd(final HttpPostConnection post, final ShutdownState state) {
        return post.adoptStatus(state);
    }

    @Override
    public String toString() {
        return "HTTP 1.0 post " + request + " over " + route + " read by " + connector;
    }
}
