package prirono;

import prirono.collect.util.Collection;
import prirono.collect.util.HashMap;
import prirono.collect.util.IIterator;
import prirono.syncexec2.Status;
import prirono.syncexec2.Operation;
import prirono.syncexec2.OperationReadHttpHeaders;
import prirono.syncexec2.StatusFactory;
import prirono.util.OctoBuffer;
import prirono.util.DataReader;

public final class HttpDispatcher extends IdleAwareComponent
{
    private static final StatusListener fallbackHandler = new ResourceReleaser();


    /** Binds a handler to an HTTP address.
     *  On a binding conflict the handler is failed with code 40106.
     */
    public static RequestListener bind ( NetContext p_nc, HttpAddress p_binding, AddressMatcher p_ipmatcher )
    {
        SocketSystem ss = p_nc.owner;
        // Normalizing with FULL makes equal base addresses the same key in httpDispatchers, so
        // they share one dispatcher.
        ComponentRoute baseaddress = p_binding.parent.copyWith(NormalizingRule.FULL);
        // Holding httpStreams makes finding or creating the dispatcher and registering on it one
        // step, because detachAll takes this monitor before removing a dispatcher from the map.
        synchronized (ss.httpStreams)
        {
            HttpDispatcher httpd = getOrCreate(p_nc.root,baseaddress);
            RequestListener handler = new RequestListener(p_nc,p_binding);
            String key = httpd.registerBinding(p_binding.path,handler);
            // A null key means the dispatcher was not running, the path collided with an existing
            // binding, or the dynamic-binding limit was reached.
            if ( key == null )
                handler.failWithMessage(40106, "HTTP binding conflict for \"" + p_binding.path + "\"");
            else
            {
                if ( key != p_binding.path )
                    handler.queue = p_binding.withPath(key);
                handler.addCompletion(new NamedTask(httpd, key));
            }
            // The IP filter is set even when the binding failed.
            handler.ipFilter = p_ipmatcher;
            return handler;
        }
    }

    /** Port numbers passed to PrefixDispatcher on registration.
     */
    public static final int[] knownPorts = { 17231, 17477, 18245, 18501, 20304, 20545, 20559, 20565 };
    
    
    /**
     * With p_onlyIfEmpty true this returns null while any binding remains and changes nothing.
     */
    static RequestListener[] collectHandlers ( HttpDispatcher p_handlist, boolean p_onlyIfEmpty )
    {
        return p_handlist.detachAll(p_onlyIfEmpty);
    }

    static RequestListener lookupHandler ( HttpDispatcher p_httpd, HttpRequestHeader request, String[] p_path_query2ret )
    {
        return p_httpd.lookupHandler(request, p_path_query2ret);
    }

    static SocketSystem getServer ( HttpDispatcher p_httpd )
    {
        return p_httpd.server;
    }

    static boolean hasState ( HttpDispatcher p_httpd, int p_state )
    {
        return p_httpd.shutdownWithCode(p_state);
    }

    static ComponentRoute getBaseAddress ( HttpDispatcher p_httpd )
    {
        return p_httpd.baseAddress;
    }

    /**
     * An existing dispatcher is reused only while its status is running. A stale one is logged and
     * replaced in the map by a new instance, whose constructor also registers with
     * PrefixDispatcher. The caller holds httpStreams.
     */
    private static HttpDispatcher getOrCreate ( NetContext p_nc, ComponentRoute p_baseaddress )
    {
        Object obj = p_nc.owner.httpDispatchers.get(p_baseaddress);
        if ( obj instanceof HttpDispatcher )
        {
            HttpDispatcher httpd = (HttpDispatcher) obj;
            if ( httpd.hasRunningStatus() )
                return httpd;
            Logger.logLevel("Binding " + p_baseaddress + ": existing HTTP dispatcher " + httpd + " has status " + httpd.getStatusName(), 
                5,"socksys");
        }
        HttpDispatcher httpd = new HttpDispatcher(p_nc.root,p_baseaddress);
        p_nc.owner.httpDispatchers.put(p_baseaddress, httpd);
        return httpd;
    }


    @Override
    public boolean isReady3 ()
    {
        return true;
    }


    @Override
    public ConfigElement getEndpoint ()
    {
        return baseAddress;
    }


    /** Detaches all handlers and closes them with this dispatcher as context.
     */
    @Override
    protected Object transformStatus ( int code, Object p_reason )
    {
        // Handlers are detached first, which empties the map and drops this dispatcher from the
        // server map. Only then are the status changed and each handler failed with a status
        // naming this dispatcher.
        RequestListener[] handlers = detachAll(false);
        Object result = super.transformStatus(code, p_reason);
        setStatus(code, result);
        if ( handlers != null && handlers.length != 0 )
        {
            Status reason = StatusFactory.fromContextNamed(this, "http-dispatch");
            for ( int i = 0; i < handlers.length; i++ )
                handlers[i].failWith(reason);
        }
        return result;
    }


    @Override
    protected int swapStatus ( int code )
    {
        // The binding values are copied under bindingLock, so attachSimple re-attaches each
        // handler outside the lock.
        int superReturn = super.swapStatus(code);
        Object[] w;
        synchronized (bindingLock)
        {
            w = bindings.values();
        }
        int i = 0;
        while ( i < w.length )
            ((RequestListener) w[i++]).attachSimple(this,"http-dispatch");

        return superReturn;
    }

    static StatusListener getFallbackHandler ()
    {
        return fallbackHandler;
    }

    @Override
    public void handle ( OctoBuffer p_leftover, PacketBase p_base )
    {
        p_base.handleControl(2,Boolean.TRUE);
        OperationReadHttpHeaders hdroper = new OperationReadHttpHeaders(p_base,true);
        // Bytes already read from the connection are appended first, so the header parser sees
        // them before new input.
        if ( p_leftover != null )
            hdroper.appendBuffer((DataReader) p_leftover);
        hdroper.start();
        hdroper.getComponent().rescheduleWith((Operation) hdroper);
        dispatchLater(hdroper, false, 7000);
    }

    /** Returns an intelligible string for this HTTP dispatcher.
     *  @see Object#toString()
     */
    @Override
    public String toString ()
    {
        return "DispatchHttp on " + baseAddress;
    }

    HttpDispatcher ( NetContext p_net, ComponentRoute p_base )
    {
        super(p_net.component);
        server = p_net.owner;
        transport = p_net;
        baseAddress = p_base;
        // A wildcard address only logs a failed assertion; construction goes on and the dispatcher
        // is still registered.
        if ( p_base.getAddress().isWildcard() )
            Assert.logAssertion(false,p_base.describe() + ": wildcard HTTP baseaddresses are not supported");
        PrefixDispatcher.register(p_net,p_base,knownPorts,this);
    }

    @Override
    protected void onAttached ( ConfigElement p_endpoint )
    {
    }
    
    final void dispatchLater ( OperationReadHttpHeaders p_obj, boolean p_inSendQueue, int p_timeout )
    {
        // Only a header read that is still active gets an HttpReader2, whose abort is called with
        // p_timeout.
        if ( p_obj.isActive() )
            new HttpReader2(this,p_obj).abort(p_timeout);
    }

    /**
     * Returns the key under which p_handler was stored, or null when the dispatcher is not
     * running, the path conflicts, or the dynamic limit is hit.
     */
    private String registerBinding ( String p_key, RequestListener p_handler )
    {
        String key = null;
        if ( hasRunningStatus() )
        {
            synchronized (bindingLock)
            {
                if ( p_key.equals("/*") || p_key.startsWith("/*/") )
                {
                    String pfx = p_key.substring("/*".length());
                    // The size is capped before ids are generated, because the loop below stops
                    // only when it finds an unused id.
                    if ( bindings.size() >= 21834 )
                    {
                        Logger.logLevel("Very many HTTP bindings on " + baseAddress + "; rejecting new dynamic binding request", 10, "socksys");
                        return null;
                    }
                    // pick the first generated id whose path is not bound yet
                    ShortGenerator iter = p_handler.context.random;
                    short id = iter.currentValue();
                    for ( ; ; )
                    {
                        String idKey = "/" + (int) id;
                        // An id is used only if neither "/5" nor the empty prefix is bound and no
                        // key starts with "/5/", so the generated prefix nests with no binding.
                        if ( findBindingPrefix(bindings, idKey) == null )
                        {
                            key = idKey + pfx;
                            break;
                        }
                        id = iter.nextValue();
                    }
                }
                else
                {
                    // No two bindings may nest. With "/a" bound, "/a/b" is refused, and with
                    // "/a/b" bound, "/a" is refused.
                    String bound = findBindingPrefix(bindings, p_key);
                    if ( bound != null )
                    {
                        Logger.logLevel("Cannot register " + baseAddress + ":" + p_key + " -- already bound " + baseAddress + ":" + bound, 5, "socksys");
                        return null;
                    }
                    key = p_key;
                }
                bindings.put(key,p_handler);
            }
            if ( server.config.logEnabled )
                Logger.logLevel("Registered handler for " + baseAddress + ":" + key, 15, "socksys");


            // The handler is attached after the map update and outside bindingLock.
            p_handler.attachSimple(this,"http-dispatch");
        }
        return key;
    }


    /**
     * Fills p_path_query2ret[0] with the matched key and [1] with the remainder of the path.
     */
    private RequestListener lookupHandler ( HttpRequestHeader request, String[] p_path_query2ret )
    {
        String path = request.getPath();
        int len = path.indexOf('/');
        synchronized (bindingLock)
        {
            if ( len != 0 )
            {   // a ":" binding takes every path that does not start with '/'
                Object cand = bindings.get(":");
                if ( cand instanceof RequestListener )
                {
                    p_path_query2ret[0] = "";
                    p_path_query2ret[1] = path;
                    return (RequestListener) cand;
                }

                // Convert an absolute URI to a relative one.
                if ( path.startsWith("http://") || path.startsWith("https://") )
                {
                    Logger.logLevel("Converting incoming absoluteURI " + path, 15, "socksys");
                    int end = path.indexOf('/',len+2);
                    if ( end >= 0 )
                    {
                        request.setHeaderValue(HeaderName.HOST, path.substring(len+2,end));
                        path = path.substring(end);
                    }
                    else
                    {
                        request.setHeaderValue(HeaderName.HOST, path.substring(len+2));
                        path = "/";
                    }
                    request.setPath(path);
                    // Setting len to 0 makes the prefix walk start at the root, as for any
                    // relative path.
                    len = 0;
                    // no 'return' here, go on to match
                }
            }

            //
            // Search unique prefixes to separate the key from any remaining path.
            //
            int prev = len;
            // '/' positions are walked from left to right. For "/a/b/c" with "/a/b" bound, it
            // tries "", then "/a", then "/a/b", and returns it with "/c" as the remainder. Because
            // bindings never nest, at most one prefix can match.
            for ( ; ; )
            {
                // With no prefix bound, it tries the whole path, then a scheduler object named
                // "reconfig404handler", then a "?" binding. The fallbacks get an empty key and the
                // whole path.
                if ( prev < 0 )
                {   // No prefix match.
                    // Return the whole-path, 404 or default handler.
                    Object cand = bindings.get(p_path_query2ret[0] = path);
                    if ( cand instanceof RequestListener )
                    {
                        p_path_query2ret[1] = "";
                        return (RequestListener) cand;
                    }
                    else
                    {
                        p_path_query2ret[0] =  "";
                        p_path_query2ret[1] =  path; // not limited to a prefix, includes everything
                        cand = Scheduler.getInstance().lookup("reconfig404handler");
                        if ( cand == null )
                            cand = bindings.get("?");
                        if ( cand instanceof RequestListener )
                            return (RequestListener) cand;
                        else
                            return null;
                    }
                }

                // Match found, this name may be a key.
                Object cand = bindings.get(p_path_query2ret[0] = path.substring(0, prev));
                if ( cand instanceof RequestListener )
                {
                    p_path_query2ret[1] = path.substring(prev);
                    return (RequestListener) cand;
                }

                prev = path.indexOf('/',prev+1);
            }
        }
    }
   
    
    /** Looks for legal handler prefix.
     *  Returns the longest '/'-bounded prefix found in the table, or else a key that starts with the path and a '/'.
     */
    public static String findBindingPrefix ( Collection table, String p_pathquery )
    {
        // Segments are dropped from the right, so the longest prefix wins. "/a/b" tries "/a/b",
        // "/a", then the empty string.
        int prev = p_pathquery.length();
        for ( ; prev >= 0; prev = p_pathquery.lastIndexOf('/',prev-1) )
            if ( table.containsKey(p_pathquery.substring(0,prev)) )
                return p_pathquery.substring(0,prev);
        
        // The second pass returns the first key, in table iteration order, that extends the path
        // below a '/'.
        final String pfx = p_pathquery + '/';
        for ( IIterator miter = table.iterator(); miter.hasNext2(); )
        {
            String key = String.valueOf(miter.next());
            if ( key.startsWith(pfx) )
                return key;
        }
        return null;
    }
    
   
    private RequestListener[] detachAll ( boolean onlyIfEmpty )
    {
        Monitor m = server.httpStreams;
        RequestListener[] vals;
        synchronized ( m )
        {
            synchronized ( bindingLock )
            {
                if ( onlyIfEmpty && ! bindings.isEmpty() )
                    return null;
                vals = new RequestListener[bindings.size()];
                bindings.values(vals);
                bindings.clear();
            }
            // The server map entry is removed only if it is still this instance, so a replacement
            // made by getOrCreate is kept.
            if ( server.httpDispatchers.get(baseAddress) == this )
                server.httpDispatchers.remove(baseAddress);
        }
        return vals;
    }
    
    public void unregister ( String key )
    {
        if ( server.config.logEnabled )
            Logger.logLevel("Unregistering handler for " + baseAddress + ":" + key, 15, "socksys");
        // The abort is also queued when the key was absent but the map is already empty. It is
        // queued outside the lock.
        synchronized (bindingLock)
        {
            bindings.remove(key);
            if ( ! bindings.isEmpty() )
                return;

            // last binding removed
        }
        transport.component.enqueueReady(new AbortTask(this));
    }

    /**
     * Maps path keys to RequestListener values and is accessed under bindingLock.
     */
    private final HashMap bindings = new HashMap();
    private final Monitor bindingLock = Monitor.create(HttpDispatcher.this);
    /** Base address at which the instance was created.
     */
    private final ComponentRoute baseAddress;
    private final SocketSystem server;
    private final NetContext transport;
}
