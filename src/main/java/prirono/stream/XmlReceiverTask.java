package prirono.stream;

import prirono.Logger;
import prirono.client.ClientMessage;

public class XmlReceiverTask implements Runnable {
	final AbstractSession abstractSession;
	private final boolean isClosed;
	private final ClientMessage message;
	
	XmlReceiverTask(AbstractSession abstractSession,boolean isClosed, ClientMessage e) {
		this.abstractSession = abstractSession;
		this.isClosed=isClosed;
		this.message=e;
	}

	/**
	 * Once the receiver is closed, the message is ignored and the session is detached from its
	 * connection. Otherwise the message goes to the session's receivers.
	 */
	public void run() {
		if(isClosed){
			Logger.logEvent("XmlReceiver is not taking all input anymore.", 15, AbstractSession.getSessionId(abstractSession));
			AbstractSession.getConnection(abstractSession).detach(abstractSession);
		}else{
			AbstractSession.getReceivers(abstractSession).deliver(message);
		}
	}
}
