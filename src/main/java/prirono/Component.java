/*
 * Declares a named unit that takes posted tasks, attaches events and exposes its SyncTSComponent.
 */
package prirono;

import prirono.syncexec2.SyncTSComponent;

public interface Component {
	
	String getName();
	
	boolean post(Runnable task);

	void attach(Event event);

	SyncTSComponent getComponent();
}
