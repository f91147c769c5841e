/*
 * Opens a fixed set of receive, round-trip and send counters on a DelegatingSyncComponent under
 * named keys and exposes their handles as public Schedulable fields. register checks that it runs
 * on the component's working thread and then dispatches the status bound to this object to the
 * counter set. scheduleUpdate queues a registry stop task for the counters on the component.
 */
package prirono;

import prirono.syncexec2.CompletableBase;
import prirono.syncexec2.SyncStatus;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.TaskFactory;

public final class ConnectionStats extends CompletableBase implements BoundsException {

	public ConnectionStats(final SyncTSComponent component, final DelegatingSyncComponent counters) {
		super();
		this.counters = counters;
		this.component = component;
		// The names are the keys the counters are registered under. The long arguments are passed
		// unchanged to the counter set.
		this.dgramsDuplicated = counters.openChannel("rcv.dgrams-duplicated", 131380L, 0L);
		this.dgramsOk = counters.openChannel("rcv.dgrams-ok", 131380L, 0L);
		this.dgramsUndeliverable = counters.openTunnel("rcv.dgrams-undeliverable", 4294967588L);
		this.dgramsBuffer = counters.openTunnel("rcv.dgrams-buffer", 4294967588L);
		this.rerequestsLaterData = counters.openChannel("rcv.rerequests-later-data", 131380L, 0L);
		this.rerequestsPingPong = counters.openChannel("rcv.rerequests-ping-pong", 131380L, 0L);
		this.rerequestsCanceled = counters.openChannel("rcv.rerequests-canceled", 131380L, 0L);
		this.rerequestsQueued = counters.openChannel("rcv.rerequests-queued", 4295098660L, 0L);
		this.rttTimeouts = counters.openChannel("rtt.timeouts", 131092L, 0L);
		this.rtoTimeout = counters.openTunnel("rtt.rtotimeout", 4295098404L);
		this.estimateFlow = counters.openTunnel("rtt.estimateflow", 4294967332L);
		this.dgramsOutstanding = counters.openTunnel("snd.dgrams-outstanding", 4294967588L);
		this.newData = counters.openChannel("snd.newdata", 131380L, 0L);
		this.retransmit = counters.openChannel("snd.rertransmit", 131380L, 0L);
	}

	@Override
	public void register(final SyncStatus status) {
		// The thread check comes before any dispatch to the counter set.
		this.component.ensureWorkingThread();
		this.counters.dispatch(status.of(this));
	}

	/**
	 * The same counter set all the fields below were opened on.
	 */
	public DelegatingSyncComponent counters;

	/**
	 * The component whose working thread register checks and on which scheduleUpdate queues.
	 */
	private SyncTSComponent component;

	/**
	 * Each handle is assigned once in the constructor, under the key shown there.
	 */
	public Schedulable dgramsDuplicated;

	public Schedulable dgramsOk;

	public Schedulable dgramsUndeliverable;

	public Schedulable dgramsBuffer;

	public Schedulable rerequestsLaterData;

	public Schedulable rerequestsPingPong;

	public Schedulable rerequestsCanceled;

	public Schedulable rerequestsQueued;

	public Schedulable rttTimeouts;

	public Schedulable rtoTimeout;

	public Schedulable estimateFlow;

	public Schedulable dgramsOutstanding;

	public Schedulable newData;

	public Schedulable retransmit;

	/**
	 * Queues the stop task on the component rather than running it here.
	 */
	public void scheduleUpdate() {
		this.component.scheduleMT(TaskFactory.createRegistryStopTask(this.counters));
	}

}
