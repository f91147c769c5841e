/*
 * Read handler: each call reads up to 32768 bytes, flags pending data when some arrived, and
 * schedules the worker.
 */
package prirono.syncexec2;

import prirono.Stoppable;

/** Reads pending data from the source and wakes up the worker
 *
 */
public class ShutdownCheckTask implements Stoppable {

	final OperationReadHttpHeaders owner;

	ShutdownCheckTask(OperationReadHttpHeaders owner) {
		this.owner = owner;
	}

	@Override
	public void stop() {
		// Instead it unregisters itself once the owner is shut down, the stream has ended, or data
		// is already pending.
		if (owner.isShutdown() ||
				OperationReadHttpHeaders.eofReachedOf(owner) ||
				OperationReadHttpHeaders.pendingDataOf(owner)) {
			OperationReadHttpHeaders.sourceOf(owner).removeReadHandler(this);
			return;
		}

		int pendingCount = OperationReadHttpHeaders.readChunk(owner, 32768);
		if (pendingCount > 0){
			OperationReadHttpHeaders.setPendingData(owner, true);
		}

		OperationReadHttpHeaders.workerOf(owner).schedule();

	}
}
