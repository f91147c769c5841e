/*
 * Routes incoming HTTP requests to the NamedLookup set through onProxy, after checking an optional
 * IP filter and the listener's state. The checks run in this order: a filter mismatch gets
 * rejectNotFound, then a shut-down listener or a null handler each gets a 503 with its own
 * message.
 */
package prirono;

public final class RequestListener extends AbstractSocketHandler implements ProxyListener, StatusListener {
    NamedLookup handler;
    AddressMatcher ipFilter;
    final NetContext context;
    HttpAddress queue;

    @Override
    public void onStatus(HttpRequest req) {
        HttpRequestHeader descriptor = req.getRequestHeader();
        // The filter is given the request's default-route address and its route address; a null
        // filter lets every request pass.
        if (this.ipFilter != null && !this.ipFilter.matches(req.getDefaultRoute().getAddress(), req.getRoute().getAddress())) {
            Logger.logLevel("Rejecting " + req + " due to IP filter mismatch", 15, "socksys");
            req.rejectNotFound();
        } else if (this.isShutdown()) {
            req.reject(503, "Service unavailable (listener has shut down)");
        } else if (this.handler == null) {
            req.reject(503, "Service unavailable (listener is null)");
        } else {
            // Requests without a body may be served directly by an indexed handler
            if (!descriptor.hasBody() && !descriptor.isGet() && !"DELETE".equals(descriptor.getMethod())) {
                int index = this.handler.indexOf(req.getQuery());
                if (index >= 0) {
                    req.dispatch(index, this.handler);
                    return;
                }
            }

            this.handler.accept(req);
        }
    }

    @Override
    public ConfigElement getEndpoint() {
        return this.getQueue();
    }

    RequestListener(NetContext context, HttpAddress queue) {
        super(context.component);
        this.context = context;
        this.queue = queue;
    }

    @Override
    public void onProxy(NamedLookup lookup) {
        this.handler = lookup;
    }

    public HttpAddress getQueue() {
        return this.queue;
    }
}
