/*
 * Route that tunnels a stream over HTTP. Opening POSTs an octet-stream body to /init/ plus the
 * current millis; the body is the init payload, a short 2 and any caller payload. The session is
 * wrapped in a Connection2 that a handshake task completes. Listening binds an
 * Http11HandshakeStream on the transport path plus /init. Equality, hash, depth and text form all
 * derive from the wrapped HttpAddress.
 */
package prirono;

import prirono.collect.util.HashMap;
import prirono.collect.util.MapCollection;
import prirono.util.xml.XmlNode;

public final class HttpStreamProtocol extends ComponentRoute
{
    public HttpStreamProtocol(final HttpAddress uri){ this(uri, null); }


    protected HttpStreamProtocol(final HttpAddress uri, final MapCollection component)
    { super(component);
      this.transport= uri;
    }


    /**
     * Fixed prefix written first in every init request body. getInitPayload returns this same
     * array.
     */
    private final static byte[] initPayload={'n', -97, '\r', 39, 5, '%', '.', '7', 'c'};

    public prirono.util.AbstractTextAppender copyTo(final prirono.util.AbstractTextAppender text)
    { return transport.copyTo(text).append(":httpstream");
    }


    /**
     * Two routes match exactly when both are HttpStreamProtocol over equal transports.
     */
    protected boolean matches(final Object o)
    { if (!(o instanceof HttpStreamProtocol)) return false;
      HttpStreamProtocol cmp= (HttpStreamProtocol) o;
      return transport.equals(cmp.transport);
    }


    public int hashCode()
    { return transport.hashCode()^0x121917;
    }


    /**
     * Ranks this route 100 above its transport. For example, a transport depth of 2 gives 102.
     */
    public int getDepth()
    { return transport.getDepth()+100;
    }


    public Connection2 openWith(final NetContext context, final ConnectionOptions state, final prirono.util.OctoBuffer payload)
    {
        if (context.owner.config.logEnabled)
          Logger.log("Connect: "+this, 15, "socksys");

        Connection2 session= new Connection2(context, this);
        HttpAddress httpTransport= transport;

        
            HttpRequestHeader request= new HttpRequestHeader();
    request.setMethod("POST");
            request.setHeaderValue(HeaderName.CACHE_CONTROL, "no-cache");
            request.setPath("/init/"+(SystemClock4.wallClockMillis()));
            request.setProtocol("HTTP/1.1");
            request.setContentType("application/octet-stream");

        prirono.util.OctoBuffer param= new prirono.util.OctoBuffer();

        param.writeBytes(initPayload);
        param.writeShort(2);
        // The caller payload is optional. With null, the body is just the init prefix followed by
        // the short.
        if (payload!=null) param.writeFrom(payload);
            request.setBody((prirono.util.Content) param);


        AbstractSession top= httpTransport.openSession(context, state, request);
        // When the Connection2 completes, the underlying HTTP session is stopped.
        session.addCompletion(prirono.util.TaskFactory.createStopTask((prirono.syncexec2.Stoppable) top));

        // The handshake task is queued on the session before the session is started.
        top.post(new HandshakeTask2(this, session, top));
        top.start();
        
        return session;
    }


    public ListenerHandler openSocket(final NetContext context)
    { if (context.owner.config.logEnabled)
      Logger.log("Listen: "+this, 15, "socksys");

      HttpAddress listenTransport= transport.withPath(transport.path+"/init");
          Http11HandshakeStream socket= new Http11HandshakeStream(this, context, listenTransport);
          socket.attach(listenTransport.listen(context, socket), "base-http", true);
          return socket;
    }


    static byte[] getInitPayload(){ return initPayload; }

    public ConfigElement getParent(){ return transport; }


    public ComponentRoute copyWith(final NormalizingRule rule)
    { HttpAddress http= rule.apply(transport);
      MapCollection components= rule.normalize(this);
      // Returns this unchanged when neither the transport nor the attributes differ, compared by
      // reference.
      return (http!=transport || components!=attributes) ? new HttpStreamProtocol(http, components) : this;
    }

    public final HttpAddress transport;
    protected XmlNode createXml(final HashMap registry){ XmlNode out= new XmlNode("httpstream", registry); 
      XmlNode inner= transport.toXml(); if (matches(transport)){ out.putAttributes(inner.attributes()); out.addChildren(inner.childList()); } else out.addChild(inner); return out; };

}
