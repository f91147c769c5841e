/*
 * One-shot action for a TunnelSession: it runs the session's callback if one is set, releases the
 * mover's signal under the session lock when items are pending, then cancels itself.
 */
package prirono;

import prirono.syncexec2.Operation;
import prirono.syncexec2.ScheduledAction;

public class DispatchTask3 extends ScheduledAction {
	final TunnelSession outer;
	
	@Override
	protected void execute() {
		if(outer.callback!=null) outer.callback.run();
		synchronized(TunnelSession.sessionOf(outer)){
			if(!TunnelSession.sessionOf(outer).pending.isEmpty()) TunnelSession.sessionOf(outer).mover.signal.release();
		}
		cancel();
	}
	
	DispatchTask3(TunnelSession session,Operation operation,int delay) {
		super(operation,delay);
		outer=session;
	}
}
