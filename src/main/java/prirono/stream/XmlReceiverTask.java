package prirono.stream;

import prirono.Logger;
import prirono.client.Receiver;

public class XmlReceiverTask implements Runnable {
	final AbstractSession abstractSession;
	private final boolean isClosed;
	private final Receiver message;
	
	XmlReceiverTask(AbstractSession abstractSession,boolean isClosed, Receiver e) {
		this.abstractSession = abstractSession;
		this.isClosed=isClosed;
		this.message=e;
	}

	/**
	 * Runs when the receiver finishes. One that took all input hands the connection back to the
	 * session; any other one leaves the session's receivers.
	 */
	public void run() {
		if(isClosed){
			Logger.logEvent("XmlReceiver is not taking all input anymore.", 15, AbstractSession.getSessionId(abstractSession));
			AbstractSession.getConnection(abstractSession).setHandler(abstractSession);
		}else{
			AbstractSession.getReceivers(abstractSession).remove(message);
		}
	}
}
