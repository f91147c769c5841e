package prirono;

import prirono.util.OctoBuffer;

public final
class PollingTask extends ThrottledTask implements Provider {
	@Override public
	OctoBuffer get() {
		// Clears the registration so the next lack of data registers again, then finishes.
		context.registered = false;
		this.finish();
		return null;
	}
	
	PollingTask(MovedListener $) {
		super($.component, $);
		this.context = $;
	}

	@Override void
	execute() {
		// The received data goes on to the session queue, so the loop's pending check ends.
		this.context.pending.moveTo(this.context.queue);
		this.pendingName = this.context.name;
		finish2();
	}
	
	@Override void
	prepare() {
		this.lastTime = this.context.component.getComponent().getBaseTimeInt();
		this.hasData = this.context.component.isWritable();
	}

	@Override void
	finish() {
		// Repeats while no name is pending and pending work remains. It stops on no data (after a
		// retry is scheduled and a listener registered once), on a negative deadline, or when
		// nothing is pending.
		while (this.pendingName == null) {
			this.context.queue.flushTo(this.context.component,
					true);
			this.lastTime = this.context.component.getComponent().getBaseTimeInt();
			this.hasData = this.context.component.isWritable();
			if (this.hasData == false) {
				scheduleRetry();
				// register once to be called back when data arrives
				if (!this.context.registered) {
					this.context.registered = true;
					this.context.component.addListener(this);
				}
				break;
			}
			if (this.context.deadline < 0) {
				break;
			}
			synchronized (this.lock) {
				if (this.context.pending.isEmpty() == false) {
					execute();
					continue;
				}
				finish2();
			}
			break;
		}
		if (this.pendingName != null) {
			this.context.queue.clear();
			// An empty pending name shuts the target down; any other name ends
			// the target with that message as its status.
			if (this.pendingName.length() == 0) {
				this.context.component.requestShutdown();
			} else {
				this.context.component.onMessage(this.pendingName);
			}
		}
	}
	
	private void
	scheduleRetry() {
		// Example: lastTime 100 with queue count 5 gives deadline 105.
		this.context.deadline = this.lastTime
				+ this.context.queue.size();
	}
	
	private void
	finish2() {
		// Data counts only when the queue is ready. Then the deadline becomes -1 and the client
		// handler runs if active.
		final boolean hasDataFinal = this.hasData
				&& this.context.queue.isEmpty();
		if (hasDataFinal) {
			this.context.deadline = -1;
			if (this.context.client != null && this.context.active) {
				this.context.client.readHandler
						.stop();
			}
		} else {
			scheduleRetry();
		}
	}
	
	String pendingName;
	int lastTime;
	boolean hasData;
	final MovedListener context;
}
