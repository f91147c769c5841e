package prirono;

public class ResponseTask implements Runnable 
{
	final SslListener owner;
	private final SslHandshaker result;
	private final PacketBase request;
	
	ResponseTask(SslListener owner,final SslHandshaker result,final PacketBase request) 
		{ this.owner=owner; this.result=result; this.request=request; }

	public void run() 
	{
		// The request is shut down unless the handshake is done and the listener is still listening.
		if(!result.isDone()||!owner.isRunning()) request.requestShutdown();
		else SslListener.listenerOf(owner).handle(null,result.getState());
	}
}
