/*
 * Base for sessions that share an OctoSystem's connection. Starting one registers it with the
 * system, and it receives a channel through onConnected either at once or when the handshake is
 * later accepted. Subclasses return their pull session from getPullSession and attach each new one
 * through attachPullSession. createSession rebuilds after a problem, and throttledNewSession
 * spaces rebuilds at least ten seconds apart by deferring through PendingCallTask.
 */
package prirono.stream;

import prirono.Acceptor;
import prirono.Logger;
import prirono.client.Channel2;
import prirono.client.Problem2;
import prirono.osa2.listeners.ProblemListener;
import prirono.osa2.listeners.ProgressListener;
import prirono.syncexec2.TimedOperation;

public abstract class StreamSession extends TimedOperation {
	/**
	 * Shared by every session, so numbers run 1, 2, 3 in creation order.
	 */
	private static int counter = 0;
	protected ProgressListener progressListener;
	protected ProblemListener problemListener;
	private AbstractSession currentSession;
	private boolean progressPending=false;
	private final Runnable sessionTimer;
	/**
	 * Starts at 0, so the first throttled rebuild runs at once.
	 */
	private long lastInitTime = 0L;
	private final Acceptor listener;
	protected final OctoSystem system;
	protected final String sessionIdValue;
	protected final String type;
	private final StreamSuperClass player;
	/**
	 * Example: randomId "A1B2", session number 3 and system name "tv" give "A1B2-3,tv"; a rejected
	 * name leaves "A1B2-3,".
	 */
	protected final String fullId;

	protected final void onStart() 	{
		player.forceStatus((byte) 1);
		// Null while the system is not connected; handleHandshakeReply then calls onConnected
		// later.
		Channel2 u = system.addSession(this);
		if (u != null)
			this.onConnected(u);
	}

	/**
	 * Reports 1000 at most once per setProgressPending(true).
	 */
	protected void finishProgress() {
		if (progressPending) {
			progressPending=false;
			this.reportProgress(1000);
		}
	}

	protected static String nextId() {
		return Integer.toString(counter += 1);
	}

	protected StreamSession(String type, OctoSystem system, StreamSuperClass player) {
		super(system.component);
		this.sessionTimer = new PendingCallTask(this);
		this.listener = new PlaybackStatusListener(this);
		this.system = system;
		this.sessionIdValue = nextId();
		this.type = type;
		this.player = player;
		this.fullId = system.randomId + "-" + this.sessionIdValue + "," + system.name;
		this.addCompletion(new PlayCommandTask(this));
	}

	private void reportProgress(int percentage) {
		if (progressListener!=null)
			progressListener.gotProgress(percentage);
	}

	/**
	 * When the session has not started yet, this starts it and returns false, leaving the
	 * connection to onStart. It returns true only when the pull session exists, its connection is
	 * open, and the system is connected.
	 */
	private boolean ensureStarted() {
		boolean ready=false;
		if (!this.isShutdown()) {
			if (!this.hasStarted()) {
				this.start();
			} else if (this.getPullSession()!=null && !AbstractSession.getConnection(this.getPullSession()).isShutdown() && this.system.isConnected()) {
				ready=true;
			}
		}
		return ready;
	}
	
	protected final void throttledNewSession() {
		if (this.ensureStarted()) {
			player.forceStatus((byte) 1);
			long currentTimeMillis = System.currentTimeMillis();
			long elapsed = currentTimeMillis - this.lastInitTime;
			// Example: last init at 0 ms, call at 3000 ms, so a rebuild is scheduled 7000 ms
			// later; a call at 12000 ms rebuilds now and records 12000.
			if (elapsed >= 10000L) {
				Logger.logLevel((Object) "Making new session now since it is more than 10 secs since we last internally initialized.", 15, "stmsup");
				this.lastInitTime = currentTimeMillis;
				this.createSession();
			} else {
				Logger.logLevel((Object) ("Making new session in a " + (10000L - elapsed) + " millis, since it is only " + elapsed
						+ " millis since we last internally initialized."), 15, "stmsup");
				this.component.scheduleAfterDelay(10000L - elapsed, this.sessionTimer);
			}
		}
	}

	/**
	 * Rebuilds only when the current pull session has a problem without a connect item. Direct
	 * calls do not update lastInitTime.
	 */
	protected final void createSession() {
		if (this.ensureStarted()) {
			Logger.logLevel((Object) "Making new session.", 15, "stmsup");
			player.forceStatus((byte) 1);
			Problem2 problem = Problem2.fromRequestStrict(this.getPullSession());
			if (problem!=null && !problem.hasItem("connect")) {
				this.currentSession = this.getPullSession();
				this.onConnected(this.system.openChannel(type));
			}
		}
	}

	/**
	 * The pull session reports status to this session's PlaybackStatusListener and becomes a child
	 * operation.
	 */
	protected final void attachPullSession(AbstractSession session) {
		Logger.logLevel((Object) "Setting new sockec connection. And making new PullSession. ", 15, "stmsup");
		session.statusListener = this.listener;
		Logger.logLevel((Object) "Getting new pull session ... ", 15, "stmsup");
		session.addCompletion(new ChildCloseListener(this, session));
		this.attachChild(session);
	}
	
	protected abstract AbstractSession getPullSession();

	protected abstract void onConnected(Channel2 connection);

	/**
	 * Dropped when no problemListener is set; the text comes from the system's translator and is
	 * null without one.
	 */
	public final void notifyProblem(Problem2 problem) {
		if (this.problemListener!=null)
			this.problemListener.gotProblem(new Problem(problem, system.describeProblem(problem)));
	}
	
	static void setProgressPending(StreamSession session, boolean progressPending) {
		session.progressPending = progressPending;
	}
	
	static StreamSuperClass getPlayer(StreamSession session) {
		return session.player;
	}
	
	static void reportProgressFor(StreamSession session, int percentage) {
		session.reportProgress(percentage);
	}
}
