/*
 * Route that runs an HTTP 1.0 stream over a base HttpAddress, taking its depth, hash, equality,
 * parent and XML form from that base. Listening attaches a listener on the base path plus /init,
 * with incoming headers going to a HeaderHandler. Connecting sends a POST carrying a fresh client
 * id and returns a Connection2. ConnectCompletion finishes that Connection2 once the handler for
 * the POST completes.
 */
package prirono;

import prirono.collect.util.HashMap;
import prirono.collect.util.MapCollection;
import prirono.collect.util.PooledLinkedList;
import prirono.util.AbstractTextAppender;
import prirono.util.OctoBuffer;
import prirono.util.TaskFactory;
import prirono.util.xml.XmlNode;

import java.util.concurrent.atomic.AtomicLong;

/*************************************************************************
 ** A route that sets up a stream over HTTP 1.0. The client opens the 
 ** stream with a POST to /init/<client id> on the base address; the 
 ** listening side listens on <base path>/init.
 ************************************************************************/

public final class Http10Stream extends ComponentRoute {
    static final HeaderName CLIENT_ID_HEADER 
            = HeaderName.intern("octo-http10-clientid");
    static final HeaderName ACCEPT_HEADER 
            = HeaderName.intern("octo-accept");
    
    
    /**
     * Address to use as base. 
     */
    protected HttpAddress base;
    
    /**
     * Create an HTTP 1.0 stream that sends POSTs to the target 
     * URL. 
     * @param anAddress the target URL
     */
    public Http10Stream(HttpAddress anAddress) {
        // The public constructor converts the address with withBodyType and starts with no
        // attribute map.
        this(anAddress.withBodyType(), null); 
    }

    private Http10Stream(HttpAddress anAddress, MapCollection anAttrMap) {
        super(anAttrMap);
        
        base = anAddress;
    }

    @Override
    public final AbstractTextAppender copyTo(AbstractTextAppender b) {
        return base.copyTo(b).appendNullable(":http10");
    }

    @Override
    public final ComponentRoute copyWith(NormalizingRule aRule) {
        HttpAddress newBase = aRule.apply(base);
        MapCollection correctMap = aRule.normalize(this); 
        // Reference comparisons: when the rule returns the same base and the same attribute map,
        // this instance is returned instead of a copy.
        if(newBase != base || correctMap != attributes) { 
            return new Http10Stream(newBase, correctMap);
        } else {
            return this;
        }
    }
    
    @Override
    public final int getDepth() {
        // Places this route 300 deeper than its base, so ByPriorityComparator orders it after that
        // address.
        return base.getDepth() + 300;
    }
    
    @Override
    public final int hashCode() {
        // Only the base feeds the hash, which matches matches(), since that also compares only the
        // base and ignores attributes.
        return base.hashCode() ^ 0x124937;
    }
    
    @Override
    public final ConfigElement getParent() {
        return base;
    }
    
    @Override
    protected final boolean matches(final Object aThat) {
        if(aThat instanceof Http10Stream == false) {
            return false;
        } else {
            final Http10Stream that = (Http10Stream)aThat;
            return base.equals(that.base);
        }
    }
    
    // Serialization
    
    @Override
    protected final XmlNode createXml(final HashMap aReplacements) {
        XmlNode baseXml = base.toXml();
        // The name is compared by reference. Only when there are no replacements and the name is
        // that same "http" instance is the base node renamed in place. Otherwise a new
        // http10stream node is built from the replacements and the children of the base.
        if(aReplacements.isEmpty() && baseXml.name() == "http") { 
            baseXml.setName("http10stream");
        } else {
            PooledLinkedList aList  = new PooledLinkedList();
            aList.addAll(baseXml.childList());
            baseXml = new XmlNode("http10stream", aReplacements, aList);
        }
        return baseXml;
    }
    
    @Override
    public ListenerHandler openSocket(final NetContext aNctx) {
        if(aNctx.owner.config.logEnabled) {
            Logger.logLevel(
                    ("Listen: " + this),
                    15, "socksys");
        }
        
        final ReceiverTransport listener = new ReceiverTransport(
                aNctx, this);
        // The listening address is a copy of the base with /init added to its path, so /s becomes
        // /s/init. The HeaderHandler shares the listener it serves.
        listener.attach(
                new HttpAddress(base.parent, base.path + "/init", 
                        base.host, base.nodelayMode).
                listen(aNctx, new HeaderHandler(this, aNctx, listener)), 
                "base-http", false);
        return listener;
    }

    @Override
    public Connection2 openWith(final NetContext aNetCallback, 
            final ConnectionOptions aConn, 
            final OctoBuffer aPayload) {
        if(aNetCallback.owner.config.logEnabled) {
            Logger.logLevel(
                    "Connect: " + this,
                    15, "socksys");
        }

        final Connection2 future = 
            new Connection2(aNetCallback, this);
        
        // The client id is the wall-clock time in milliseconds as a decimal string, for example
        // 1234 ms gives "1234", raised past the last id issued when needed so each id is unique.
        final String clientId = newClientId();

        final HttpRequestHeader aRequest = new HttpRequestHeader();
        aRequest.setMethod("POST");
        aRequest.setHeaderValue(HeaderName.CACHE_CONTROL, "no-cache");
        // The header's value is the name of the client id header.
        aRequest.setHeaderValue(ACCEPT_HEADER, CLIENT_ID_HEADER.toString());
        aRequest.setProtocol("HTTP/1.0");

        aRequest.setPath("/init/" + clientId);
        if(aPayload != null) {
            aRequest.setBody(aPayload);
        } else {
            // Without a payload the POST carries an explicit Content-Length of 0.
            aRequest.setContentLength(0L);
        }
        Logger.logLevel(
                "Connect (" + clientId + "): " + this 
                + ", sending POST message with Content-Length " 
                + aRequest.getBodyLength(), 
                15, "socksys");
        
        final DigestHandler fallthrough = 
            base.connect(aNetCallback, aConn, aRequest);
        // The future watches the POST. Completion is handed to ConnectCompletion together with
        // the client id.
        future.addCompletion(TaskFactory.createRegistryStopTask(fallthrough));
        fallthrough.addCompletion(new ConnectCompletion
                (this, future, fallthrough, aConn, clientId));
        return future;
    }
    
    /**
     * Static, so every instance of this route draws client ids from the same counter.
     */
    private static final AtomicLong lastClientId = new AtomicLong();

    private String newClientId() {
        final long now = SystemClock4.wallClockMillis();
        long prev;
        long next;
        do {
            prev = lastClientId.get();
            // Compare-and-set loop that retries if another thread moved the counter between get
            // and set. With now 1000 and last id 1000 the result is 1001; with now 1500 and last
            // id 1001 it is 1500.
            next = Math.max(now, prev + 1);
        } while(!lastClientId.compareAndSet(prev, next));
        return Long.toString(next);
    }
}
