/*
 * Passes each connection handler it receives as an event on to the target through setHandler.
 */
package prirono;

public class ForwardingSink implements EventListener {
    final SocketConnect target;
    
	@Override
	public void onEvent(ConnectionHandler netCallback) 
	{ target.setHandler(netCallback); }

	ForwardingSink(SocketConnect aTarget) 
	{ target = aTarget; } 
}
