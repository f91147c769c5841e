package prirono;

import prirono.syncexec2.Operation;
import prirono.syncexec2.ScheduledAction;

/**
 * Send step of a stream session: releases a finished stream's sink, then touches and flushes.
 */
public class SendTask extends ScheduledAction {
	@Override
	protected void execute() {
		if (StreamSession.sinkOf(this.owner) != null && StreamSession.streamOf(this.owner).isFinished()) {
			final Connection2 sink = StreamSession.sinkOf(this.owner);
			// The sink is cleared on the session before unregister and attachSender, so those
			// calls see the session without a sink.
			StreamSession.setSink(this.owner, null);
			sink.unregister((Operation)this.owner);
			sink.attachSender(this.owner);
		}
		this.owner.touch2(StreamSession.streamOf(this.owner).getTouchIndex(), StreamSession.streamOf(this.owner).getTouchTime());
		this.owner.flushOutBuffer();
	}

	final StreamSession owner;
	SendTask(final StreamSession session, final Operation component) {
		super(component);
		this.owner = session;
	}

}
