/*
 * Scheduled action for an OctostreamSocket: each run hands the socket to a waiting sink once the
 * stream is connected, then refreshes the socket's touch state from the stream and flushes its
 * output buffer.
 */
package prirono;

import prirono.syncexec2.Operation;
import prirono.syncexec2.ScheduledAction;

public class SendTask extends ScheduledAction {
	@Override
	protected void execute() {
		if (OctostreamSocket.sinkOf(this.owner) != null && OctostreamSocket.streamOf(this.owner).isConnected()) {
			final Connection2 sink = OctostreamSocket.sinkOf(this.owner);
			// The sink is cleared before unregistering and reporting, so the handoff happens at
			// most once.
			OctostreamSocket.setSink(this.owner, null);
			sink.unregister((Operation)this.owner);
			sink.handleResult(this.owner);
		}
		// The touch refresh and flush run on every execution, whether or not a sink was served.
		this.owner.touch2(OctostreamSocket.streamOf(this.owner).getTouchIndex(), OctostreamSocket.streamOf(this.owner).getTouchTime());
		this.owner.flushOutBuffer();
	}

	final OctostreamSocket owner;
	SendTask(final OctostreamSocket session, final Operation component) {
		super(component);
		this.owner = session;
	}

}
