package prirono;

public class AuthHeaderReceiver implements Runnable
{
    final AuthHandshake owner;

    @Override
    public void run()
    {
	if (AuthHandshake.isLogging(owner))
	    AuthHandshake.logDebug(owner, 
		     "receiveAuthenticatedHeader [" 
		     + AuthHandshake.describe(owner) 
		     + "]");
        // The third flag is true exactly when the handshake is not secure.
        prirono.syncexec2.SyncConnector request = new prirono.syncexec2.SyncConnector
            (AuthHandshake.getConnection(owner), 
	     false, 
	     !AuthHandshake.isSecure(owner),
	     true);
        // The listener gets this receiver and the request for the read that was just started.
        AuthHandshake.startRead(owner, request, 

		  new HeaderReadListener
		  (this, request));
    }

    AuthHeaderReceiver(AuthHandshake handshake)
    {
        owner = handshake;
    }

    static AuthHandshake getOwner(AuthHeaderReceiver receiver)
    {
        return receiver.owner;
    }
}
