/*
 * Starts reading an authenticated header for the owning HttpProxyTest: run logs when logging is
 * on, builds a SyncConnector on the owner's session and passes it to runTaskThen with a
 * HeaderReadListener holding this receiver and the request.
 */
package prirono;

public class AuthHeaderReceiver implements Runnable
{
    final HttpProxyTest owner;

    @Override
    public void run()
    {
	if (HttpProxyTest.isLogging(owner))
	    HttpProxyTest.debugLog(owner, 
		     "receiveAuthenticatedHeader [" 
		     + owner 
		     + "]");
        prirono.syncexec2.SyncConnector request = new prirono.syncexec2.SyncConnector
            (HttpProxyTest.getSession(owner), 
	     false, 
	     !HttpProxyTest.isConnectTest(owner),
	     true);
        HttpProxyTest.runTaskThen(owner, request, 

		  new HeaderReadListener
		  (this, request));
    }

    AuthHeaderReceiver(HttpProxyTest handshake)
    {
        owner = handshake;
    }

    static HttpProxyTest getOwner(AuthHeaderReceiver receiver)
    {
        return receiver.owner;
    }
}
