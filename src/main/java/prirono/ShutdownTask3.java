/*
 * Runnable that calls SocketConnect.triggerMove for its owner.
 */
package prirono;

public class ShutdownTask3 implements Runnable
{
	final SocketConnect owner;

	public void run() { SocketConnect.triggerMove(owner); }
	
	ShutdownTask3(SocketConnect owner) { this.owner=owner; }
}
