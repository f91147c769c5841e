/*
 * Runnable that installs the source's handler as the owner's transport, then starts and finishes
 * that owner's hello handshake, in that order.
 */
package prirono;

public class ConnectionTask implements Runnable
{
	final Intercom2Handshake owner;
	private final HandlerSocket source;
	
	public void run() { Intercom2Handshake.setTransport(owner,source.getHandler()); Intercom2Handshake.startHello(owner); Intercom2Handshake.finishFor(owner); }

	ConnectionTask(Intercom2Handshake owner,final HandlerSocket source) { this.owner=owner; this.source=source; }
}
