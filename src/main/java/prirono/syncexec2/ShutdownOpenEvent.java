/*
 * Direct handler holding a source event, which appears only in its string form.
 */
package prirono.syncexec2;

import prirono.Event;

public class ShutdownOpenEvent extends SyncDirectHandler {

	private final Event source;

	ShutdownOpenEvent(Event source){
		this.source = source;
	}
	
	@Override
	public String toString() {		
		return "MTEvtShutdownOpen("+source+")";
	}
}
