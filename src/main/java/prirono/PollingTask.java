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
		super($.target, $);
		this.context = $;
	}

	@Override void
	execute() {
		this.context.pending.add(this.context.queue);
		this.pendingName = this.context.name;
		finish2();
	}
	
	@Override void
	prepare() {
		this.lastTime = this.context.target.getTime();
		this.hasData = this.context.target.hasPendingData();
	}

	@Override void
	finish() {
		// Repeats while no name is pending and pending work remains. It stops on no data (after a
		// retry is scheduled and a listener registered once), on a negative deadline, or when
		// nothing is pending.
		while (this.pendingName == null) {
			this.context.queue.addEntry(this.context.target,
					true);
			this.lastTime = this.context.target.getTime();
			this.hasData = this.context.target.hasPendingData();
			if (this.hasData == false) {
				scheduleRetry();
				// register once to be called back when data arrives
				if (!this.context.registered) {
					this.context.registered = true;
					this.context.target.setListener(this);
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
			this.context.queue.clearEntries();
			// An empty pending name clears everything; any other name is set on the target.
			if (this.pendingName.length() == 0) {
				this.context.target.clearAll();
			} else {
				this.context.target.setName(this.pendingName);
			}
		}
	}
	
	private void
	scheduleRetry() {
		// Example: lastTime 100 with queue count 5 gives deadline 105.
		this.context.deadline = this.lastTime
				+ this.context.queue.getCount();
	}
	
	private void
	finish2() {
		// Data counts only when the queue is ready. Then the deadline becomes -1 and the client
		// handler runs if active.
		final boolean hasDataFinal = this.hasData
				&& this.context.queue.isReady();
		if (hasDataFinal) {
			this.context.deadline = -1;
			if (this.context.client != null && this.context.active) {
				this.context.client.handler
						.execute2();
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
