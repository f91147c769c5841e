/*
 * Contract for building a ProxyLookup from a component, a program name and a task.
 */
package prirono;

import prirono.syncexec2.SyncTSComponent;

public interface ComponentFactory2 {
	public ProxyLookup create(SyncTSComponent newsys, String program, Runnable task);
}
