package prirono;

/**
 * The value of the status a dispatched request ends with: its reply, written as "404 Not Found
 * to HTTP GET of /x from ...".
 */
public final class ReplyStatusBuilder {
    private final DispatchedHttpRequest request;
    private final int statusCode;
    private final String reason;

    ReplyStatusBuilder(DispatchedHttpRequest request, int statusCode, String reason) {
        this.request = request;
        this.statusCode = statusCode;
        this.reason = reason;
    }

    @Override
    public String toString() {
        return statusCode + " " + reason + " to " + request;
    }
}
