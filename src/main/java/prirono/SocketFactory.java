/*
 * Creates server, datagram and event-loop sockets; subclasses supply the raw handles and toString,
 * and the final helpers configure and bind them. createServer and createDatagram follow one
 * pattern: make the handle, set address reuse, bind, and close the handle if either step throws.
 */
package prirono;

import java.io.IOException;

/**
 * A factory for sockets.
 */
public abstract class SocketFactory
{
    public final static NioSocketFactory DEFAULT = new NioSocketFactory();

    @Override
    public abstract String toString();

    public final ServerSocketHandle createServer(InetEndpoint norm, int extraSockets,
				       boolean reuseAddress)
	throws IOException
    {
	// Non-zero extraSockets with reuseAddress false is reported through Assert.check before
	// any socket is created.
	if (!reuseAddress && extraSockets != 0)
	    Assert.check
		(false, "Must reuse address when we have non-zero extra sockets");
	final ServerSocketHandle r = newServerSocket();
	try
	{
	    // Reuse is set before bind, since the socket option only affects a later bind.
	    r.setReuseAddress(reuseAddress);
	    r.bind(norm);
	}
	catch (IOException iox)
	{
	    // Closing here keeps a handle that failed to configure or bind from staying open; the same
	    // exception is then rethrown.
	    r.close();
	    throw iox;
	}
	return r;
    }

    public final ServerSocketHandle createServer(InetEndpoint norm,
				       boolean reuseAddress)
	throws IOException
    {
	return createServer(norm, 0, reuseAddress);
    }

    public abstract ServerSocketHandle newServerSocket()
	throws IOException;

    public final EventLoop openEventLoop()
	throws IOException
    {
	// The no-argument form opens an asynchronous loop.
	return openEventLoop(true);
    }

    public abstract EventLoop openEventLoop(boolean async)
        throws IOException;

    public final DatagramHandle createDatagram(boolean replyAddressReuse, InetEndpoint norm)
        throws IOException
    {
        DatagramHandle socket = newDatagramSocket();
        try
        {
            socket.setReuseAddress(replyAddressReuse);
            socket.bind(norm);
        }
        catch (IOException iox)
        {
            socket.close();
            throw iox;
        }
        return socket;
    }

    public abstract DatagramHandle newDatagramSocket()
        throws IOException;
}
