/*
 * Abstract ComponentBinding2 that only forwards the lock and worker count to its superclass.
 */
package prirono;

import prirono.syncexec2.SyncTSComponent;

public abstract class SyncComponentBase extends ComponentBinding2
{
	public SyncComponentBase(SyncTSComponent lock, int workers)
	{
		super(lock, workers);
	}
}
