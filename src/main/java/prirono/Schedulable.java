/*
 * Shutdown registry that can also be scheduled for one time or at a fixed period.
 */
package prirono;

import prirono.syncexec2.ShutdownRegistry;

public interface Schedulable extends ShutdownRegistry , Marker5 {
	void scheduleAt(final long t);

	void scheduleEvery(final long monitorPeriod);
}
