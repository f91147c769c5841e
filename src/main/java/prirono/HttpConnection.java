/*
 * Runs one HTTP request over a carrier connection, either directly or through a proxy, and exposes
 * the response header and the carrier's body reader to callers. onInit resolves the target,
 * possibly through a cached redirect. connectToTarget then picks the proxy endpoint, a known route
 * or a TCP address, and connectTo reuses the current or a cached carrier or opens a new one before
 * sendPreparedRequest writes the request. handleResponse deals with informational replies, NTLM
 * proxy authentication, 408 retries and redirects before finishResponse publishes the header.
 * Until both a header and a carrier exist, read handlers are held back and reads return nothing.
 */
package prirono;

public final class HttpConnection extends SocketProvider
{
    /**
     * Address used by the constructor that takes only proxy options, where the real target comes
     * from the request itself.
     */
    private static final HttpAddress NO_PROXY = new HttpAddress("", "(non-http/proxy)");

    /**
     * Set when the request goes over a carrier that was already open; a 408 on such a carrier
     * triggers a reconnect instead of being delivered.
     */
    boolean reusingCarrier;
    boolean dummyCarrierPending;
    private boolean needsClose;
    /**
     * Taken from the first attached carrier and applied again to the carrier that delivers the
     * response.
     */
    private IpAddress2 flowController;
    /**
     * A read handler installed before the response arrived; finishResponse moves it onto the
     * carrier reader.
     */
    private Stoppable pendingHandler;

    Address target;
    private prirono.platform.ProxyAuthenticator authenticator;
    boolean proxied;
    HttpOutgoingConnection carrier;
    /**
     * When false, connectTo skips taking a carrier from context.sslCache and opens a new one.
     */
    boolean carrierReusable;
    boolean authRequired;
    /**
     * Set once a proxy authentication attempt has been made; canRetryAuth refuses further attempts
     * until a redirect or a 408 retry clears it.
     */
    boolean authRetryPending;
    final NetContext context;
    final ConnectionOptions proxy;
    final HttpRequestHeader request;
    final Address initialTarget;
    final boolean bodyless;
    /**
     * Counts followed redirects, cached ones included; going past 6 shuts down with 40029.
     */
    private int redirectCount;
    /**
     * RecycleCheck registered on each attached carrier and removed again when the carrier is
     * released.
     */
    private final Runnable carrierCallback;

    private void finishResponse(HttpResponseHeader header)
    {
        Assert.checkAssertion(carrier != null);
        Assert.checkAssertion(header != null);
        headerFields = header;
        if (flowController != null)
        {
            // Option 9 is set back to the stored value; setting closeReason makes connectTo treat
            // this carrier as no longer reusable.
            carrier.channel.handleControl(9, flowController);
            carrier.closeReason = "we installed special flow control";
        }

        // A read handler stored while no response existed is moved onto the carrier reader only
        // now.
        if (pendingHandler != null)
            carrier.reader.installReadHandler(pendingHandler);

        pendingHandler = null;
        contentCallback.run();
    }

    void handleResponse(HttpResponseHeader header)
    {
        // Once any response arrives on a carrier that was already started, needsClose stays true.
        needsClose |= carrier.started;

        int statusCode = header.getStatusCode();

        Logger.logLevel((Object) (this + " got " + header.getStatusLine()), 15, "HTTPstack");

        // A 1xx other than 101 keeps the carrier owned by this connection for the final response
        // if priority accepts it, and otherwise shuts down with 40018. A 101 only marks the
        // carrier as not reusable and then goes through normal handling.
        if (StatusCodes.isInformational(statusCode))
        {
            if (statusCode != 101)
            {
                if (priority.accepts(true, statusCode, header))
                    carrier.setOwner(this);

                else shutdownWithCode(40018);
                return;
            }

            else carrier.closeReason = "remote switched protocols";
        }

        // A 407 is retried only when canRetryAuth allows it, the proxy names exactly NTLM, and
        // priority accepts; the retry uses the same route, and prepareRequest then adds the NTLM
        // token.
        if (statusCode == 407)
        {
            dummyCarrierPending = false;
            if (canRetryAuth())
            {
                String headerValue = header
                        .getHeader(prirono.platform.ProxyAuthenticator.PROXY_AUTHENTICATE);
                if (("NTLM".equals(headerValue))
                        && priority.accepts(true, statusCode, header))
                {
                    authRequired = true;
                    connectTo(carrier.route);
                    return;
                }
            }
        }

        else if (dummyCarrierPending)
        {
            Logger.logLevel((Object) (this
                    + " ignores good response to a dummy carrier request"),
                    15, "HTTPstack");

            authRequired = false;
            connectTo(carrier.route);
            return;
        }

        dummyCarrierPending = false;

        switch (statusCode)
        {
            // 303 and 305 are never followed here; they finish as ordinary responses.
            case 303:
            case 305:
                break;

            case 408:
                // A 408 on a reused carrier releases it, turns off the cache lookup and the
                // pending auth flag, and reconnects on the same route; on a fresh carrier the 408
                // is delivered.
                if (reusingCarrier)
                {
                    carrier.closeReason = "server sent 408";
                    // The route is saved first because releaseCarrier clears carrier.
                    ComponentRoute route = carrier.route;
                    releaseCarrier();
                    carrierReusable = false;
                    authRetryPending = false;
                    connectTo(route);
                    return;
                }
                break;

            default:

                // Redirects are followed only when target.describe() is false, and only after the
                // new location parses and priority accepts it.
                if ((StatusCodes.isRedirect(statusCode)) && !target.describe())
                {
                    TimedSession redirect = null;
                    try
                    {
                        redirect = new TimedSession(component, header);
                    } catch (prirono.util.ChainedException e)
                    {
                        Logger.logLevel(
                                (Object) (this + " failed to parse redirect: "
                                        + e.getMessage()), 12, "HTTPstack");
                        // A redirect that cannot be parsed is logged and the 3xx response is
                        // delivered as it stands.
                        break;
                    }

                    if (priority.accepts(request.isGet(), statusCode,
                        header))
                    {
                        Logger.logLevel((Object) (this + ": follow " + statusCode + " -> "
                                + redirect), 15, "HTTPstack");

                        // Only GET redirects whose deadline is still in the future are cached,
                        // under the old target, until that deadline; resolveTarget then uses the
                        // cached redirect directly next time.
                        if (request.isGet() && redirect.deadline > component
                                .currentTimeMillis())
                        {
                            redirect.previousTarget = target;
                            context.getSslContext().pool.putExpiring(target, redirect, redirect.deadline);
                        }
                        followRedirect(redirect);
                        return;
                    }
                }
                break;
        }

        finishResponse(header);
    }

    /**
     * Builds a copy of base with the Host header, the path, any Authorization header and, for
     * session transport, HTTP/1.1 keep-alive settings.
     */
    private HttpRequestHeader buildRequest(HttpRequestHeader base, String path, boolean sessionTransport)
    {
        HttpRequestHeader header = new HttpRequestHeader(base);
        header.updateHeader(HeaderName.HOST, target.host);
        if (proxied && target.scheme != null)
            header.setPath(target.scheme + target.host + path);

        else header.setPath(path);

        if (target.scheme != null)
            header.addDefaultUserAgent();

        // A value starting with "octodigest:" is split on ':' and handed to DigestAuthenticator2,
        // with two parts after the prefix for three pieces and three parts for four or more; fewer
        // than three pieces add nothing. Any other value is copied as the Authorization header.
        String authorization = (String) sink.getAttribute(PropertyKey.AUTHORIZATION);
        if (authorization != null)
            if (authorization.startsWith("octodigest:"))
            {
                String[] authLines = prirono.util.CharsetUtil.split(authorization,
                        ':', true);

                if (authLines.length == 3)
                    new DigestAuthenticator2(component, authLines[1], authLines[2])
                            .authorize(header);
                else if (authLines.length >= 4)
                    new DigestAuthenticator2(component, authLines[1], authLines[2], authLines[3])
                            .authorize(header);

            }

            else header.setHeaderValue(HeaderName.AUTHORIZATION, authorization);

        if (sessionTransport)
        {
            String protocolName = header.getProtocolVersion();
            if (protocolName == "HTTP/1.0")
                header.setProtocol("HTTP/1.1");
            header.normalizeConnection();
            // Keep-alive is added explicitly when there is no carrier yet or the carrier is not
            // persistent.
            if ((carrier == null) || !carrier.persistent)
                header.addHeader(HeaderName.CONNECTION, "keep-alive");
        }
        return header;
    }

    private void connectTo(ComponentRoute route)
    {
        dummyCarrierPending = false;
        // The current carrier is reused only when it has no closeReason and goes to the same
        // route; otherwise it is released before any cached or new carrier is tried.
        if (carrier != null)
            if ((carrier.closeReason != null) || !carrier.route.equals(route))
                releaseCarrier();

            else
            {
                reusingCarrier = true;
                sendPreparedRequest();
                return;
            }
        if (carrierReusable)
            if (context.sslCache != null)
            {
                // A cached carrier for this route, if there is one, is attached and used in place
                // of a new connection.
                carrier = context.sslCache.take(route);
                if (carrier != null)
                {
                    reusingCarrier = true;
                    attachCarrier();
                    sendPreparedRequest();
                    return;
                }
            }
        prirono.util.OctoBuffer requestBytes = null;
        // Request bytes go out with the connect only for routes other than TcpEndpoint and TcpAddress,
        // and only for bodies of at most 1000 bytes.
        if (!(route instanceof TcpEndpoint) && !(route instanceof TcpAddress)
                && request.getBodyLength() <= 1000)
        {
            HttpRequestHeader header = prepareRequest();
            requestBytes = header.toBytes();
        }
        Connection2 connectRequest = route.openWith(context,
            proxied ? ConnectionOptions.DIRECT : proxy, requestBytes);
        // A direct TcpAddress whose open attempt is already shut down but not done is handed to a
        // DNS lookup instead of a connect task.
        if (!proxied && connectRequest.isShutdown() && !connectRequest.isDone()
                && route instanceof TcpAddress)
            resolveHost(((TcpAddress) route).address);
        else
            startNamed(connectRequest, new ProxyConnectTask(this, connectRequest, route, requestBytes),
                "connect");
    }

    private void followRedirect(TimedSession redirect)
    {
        authRetryPending = false;
        redirectCount++;
        // Example: the seventh redirect brings the count to 7, which is over 6, so the connection
        // shuts down with 40029.
        if (redirectCount > 6)
        {
            Logger.logLevel((Object) (this + ": has met " + redirectCount
                    + " redirects; giving up!"), 12, "HTTPstack");
            shutdownWithCode(40029);
        } else
        {
            resolveTarget(redirect);
        }
    }

    @Override
    protected void onInit()
    {
        // Without proxy options there is no way to connect, so it shuts down with 40027, as the
        // constructor also does.
        if (proxy == null)
        {
            shutdownWithCode(40027);
            return;
        }
        resolveTarget(initialTarget);
    }

    static void connectWith(HttpConnection connection, ComponentRoute route)
    {
        connection.connectTo(route);
    }

    private HttpRequestHeader prepareRequest()
    {
        // When authentication is required and a retry is allowed, an authenticator is taken from
        // the proxy options or else from the platform, its NTLM token is added to the request, and
        // further retries are blocked.
        if (authRequired)
            if (canRetryAuth())
            {
                noOp();
                authRetryPending = true;
                if (proxy.auth != null)
                    authenticator = proxy.auth.getAuthenticator();

                else authenticator = prirono.platform.Platform.get()
                            .getAuthenticator();

                initAuth(authenticator);
                Logger.logLevel((Object) (this
                        + " cannot create authentication instance"), 12,
                        "HTTPstack");
            }

        return buildRequest(request, target.path, true);
    }

    private void initAuth(prirono.platform.ProxyAuthenticator auth)
    {
        // The request carries the authenticator's NTLM token, as ProxyAuthTask builds it.
        try
        {
            String token = auth.authenticate(headerFields);
            if (token != null)
                request.setHeaderValue(prirono.platform.ProxyAuthenticator.PROXY_AUTHORIZATION, "NTLM " + token);
        }
        catch (prirono.p.cjava.noobfs.AuthenticateException e)
        {
            Logger.logFull(e, "Aborting authentication", 12, "HTTPstack");
        }
    }

    /**
     * Unregisters the callback, lets the carrier go on to its next user, and forgets it; it does
     * nothing when there is no carrier.
     */
    private void releaseCarrier()
    {
        noOp();
        if (carrier != null)
        {
            carrier.removeCompletion(carrierCallback);
            carrier.processNext();
            carrier = null;
        }
    }

    @Override
    public String getMimeType()
    {
        if (sink.isProxied())
            return "http/dns:" + sink.host;

        else return sink.parent.toString();
    }

    private void resolveTarget(Address address)
    {
        if (!isShutdown())
        {
            // For GET, a cached redirect for this address is followed first, and it counts toward
            // the redirect limit.
            if ((request.isGet()) && context.sslCache != null)
            {
                TimedSession redirect = (TimedSession) context.sslCache.pool.get(address);

                if (redirect != null)
                {
                    Logger.logLevel((Object) ("Use cached redirection " + address + " -> "
                            + redirect), 15, "HTTPstack");
                    followRedirect(redirect);
                    return;
                }
            }
            target = address;
            connectToTarget();
        }
    }

    private void connectToTarget()
    {
        // The proxy is used when target.describe() is true, or when an HTTP proxy is configured
        // and the target has a scheme.
        proxied = (target.describe())
                || ((proxy.httpProxy) && (target.scheme != null));
        if (proxied)
            connectTo(new TcpEndpoint(proxy.proxyInfo));

        else if (target.route != null)
            connectTo(target.route);

        else if (target.scheme != "http://")
        {
            Logger.logLevel((Object) (this + " cannot late-resolve IPs for "
                    + target.scheme), 12, "HTTPstack");
            shutdownWithCode(40009);
        } else
            try
            {
                HostPort hostPort = target.toXml();
                connectTo(new TcpAddress(hostPort));
            } catch (prirono.util.ChainedException e)
            {
                Logger.logLevel((Object) (this + " cannot interpret host part \""
                        + target.host + "\""), 12, "HTTPstack");
                shutdownWithCode(40037);
            }
    }

    @Override
    protected void onPrepare()
    {
        // The carrier is released before the superclass prepares, so it is handed back before
        // shutdown goes on.
        releaseCarrier();
        super.onPrepare();
    }

    @Override
    public boolean atEnd()
    {
        boolean bool = false;
        // Before a response exists, the result is true only while a read handler is waiting. After
        // that it follows the carrier reader's shutdown state, and with no carrier it is false.
        if (headerFields == null)
        {
            if (pendingHandler != null)
                bool = true;
        } else if (carrier != null)
            bool = carrier.reader.isShutdown();
        return bool;
    }

    @Override
    public ConnectionSource getConnector()
    {
        return getHeaderOperation();
    }

    private HttpConnection(NetContext context, HttpAddress uri, Address initialTarget,
        ConnectionOptions proxy, HttpRequestHeader request)
    {
        super(context.component, uri);
        carrierReusable = true;
        authRequired = false;
        authRetryPending = false;
        redirectCount = 0;
        carrierCallback = new RecycleCheck(this);
        this.context = context;
        this.proxy = proxy;
        this.request = request;
        this.initialTarget = initialTarget;

        String str = this.request.getMethod();
        // HEAD and CONNECT requests are marked as having no body.
        bodyless = (str == "HEAD") || (str == "CONNECT");
        // Without proxy options the connection shuts down at once, and authRequired stays false.
        if (proxy == null)
        {
            shutdownWithCode(40027);
            return;
        }
        // Authentication is required from the start when an HTTP proxy or tunnel is used with auth
        // configured, so the first prepareRequest already adds a token.
        authRequired = (proxy.httpProxy || proxy.proxyTunnel)
                && proxy.auth != null;
    }

    private void attachCarrier()
    {
        // flowController is taken from the first attached carrier only: option 9 without a value reads it.
        if (flowController == null) flowController = (IpAddress2) carrier.channel.handleControl(9, null);

        carrier.addCompletion(carrierCallback);
    }

    private boolean canRetryAuth()
    {
        // A retry needs a proxied connection, no attempt already pending, and a carrier that is
        // either absent or not yet started.
        return proxied && !authRetryPending
                && ((carrier == null) || !carrier.started);
    }

    @Override
    public void installReadHandler(Stoppable action)
    {
        // Before a response exists on a carrier, the handler is only remembered, replacing any
        // earlier one.
        if ((headerFields == null) || (carrier == null))
            pendingHandler = action;
        else carrier.reader.installReadHandler(action);
    }

    public HttpConnection(NetContext context, HttpAddress uri,
        ConnectionOptions proxy, HttpRequestHeader request)
    {
        this(context, uri, new Address(uri, request), proxy, request);
    }

    @Override
    public int readUpTo(prirono.util.OctoBuffer buffer, int length)
    {
        // Returns 0 until a response header has arrived on a carrier.
        if ((headerFields == null) || (carrier == null)) return 0;

        return carrier.reader.readUpTo(buffer, length);
    }

    static boolean connectVia(HttpConnection connection,
        prirono.syncexec2.ShutdownState state,
        String name)
    {
        return connection.takeOverStatus(state, name);
    }

    private void resolveHost(HostPort hostPort)
    {
        prirono.syncexec2.DnsLookup lookup = new prirono.syncexec2.DnsLookup(
                component, hostPort);
        startNamed(lookup, new AddressUpdater(this, lookup, hostPort),
            "dns");
    }

    /**
     * Sends the prepared request on the current carrier.
     */
    static void closeCarrierNow(HttpConnection connection)
    {
        connection.sendPreparedRequest();
    }

    public HttpConnection(NetContext context, ConnectionOptions proxy,
            HttpRequestHeader request)
    {
        this(context, NO_PROXY, new Address(request), proxy, request);
        Assert.checkAssertion(proxy.usesProxy());
    }

    public prirono.syncexec2.OperationReadHttpHeaders getHeaderOperation()
    {
        prirono.syncexec2.OperationReadHttpHeaders operation;
        if ((headerFields == null) || (carrier == null))
            operation = null;
        else {
            // Once the reader has been handed out, closeReason is set so this carrier is never
            // reused by connectTo.
            carrier.closeReason = "OperationReadHttpHeaders escaped";
            operation = carrier.reader;
        }
        return operation;
    }

    @Override
    public long getLength()
    {
        // Needs a response header to be present; the request method goes along with it into the
        // length lookup.
        return headerFields.getContentLength(request.getMethod());
    }

    @Override
    public void removeReadHandler(Stoppable action)
    {
        if ((headerFields == null) || (carrier == null)) pendingHandler = null;

        else carrier.reader.removeReadHandler(action);
    }

    @Override
    public String describe(String configVersion)
    {
       return initialTarget == null ? configVersion + request.getMethod() + " "
                 + request.getPath() : initialTarget.describeWith(configVersion,
           request.getMethod());
    }

    static void attachCarrierFor(HttpConnection connection)
    {
        connection.attachCarrier();
    }

    static Runnable getCarrierCallback(HttpConnection connection)
    {
        return connection.carrierCallback;
    }

    private void noOp()
    {
    }

    private void sendPreparedRequest()
    {
        // carrier must be set; it takes ownership only after the request has been written.
        HttpRequestHeader header = prepareRequest();
        carrier.writeTo(header);
        carrier.setOwner(this);
    }

    static HttpResponseHeader getResponse(HttpConnection connection)
    {
        return connection.headerFields;
    }
}
