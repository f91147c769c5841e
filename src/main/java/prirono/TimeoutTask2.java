/*
 * Timer callback for an OctostreamSocket: on an open socket whose stream is not in an error state,
 * it resets its deadline, sets the stream's limit to its timeout id and runs a flush.
 */
package prirono;

import prirono.syncexec2.StatusMessages;

public final class TimeoutTask2 implements Runnable {

	TimeoutTask2(final OctostreamSocket stream, final int timeoutId) {
		super();
		this.transport = stream;
		// Long.MAX_VALUE stands for no pending deadline; run puts it back to that.
		this.deadline = Long.MAX_VALUE;
		this.timeoutId = timeoutId;
	}

	@Override
	public String toString() {
		return "MyTimeout(" + this.timeoutId + ") for " + this.transport;
	}

	@Override
	public void run() {
		if (this.transport.isClosed()) {
			return;
		}
		// An error code from available() is taken as the stream being shut down, and the task only
		// logs.
		if (StatusMessages.isErrorCode(OctostreamSocket.streamOf(this.transport).available())) {
			Logger.logLevel((Object)(this + " tries to run, but scsi is shutdown "), 5, "octostrm");
			return;
		}
		this.deadline = Long.MAX_VALUE;
		OctostreamSocket.streamOf(this.transport).setLimit(this.timeoutId);
		OctostreamSocket.runFlush(this.transport);
	}

	final OctostreamSocket transport;

	long deadline;

	final int timeoutId;
}
