/*
 * Component that drives an SSL handshake over a socket: on init it posts its start task and calls
 * scheduleRestart with 30000. Its state, step, ready flag, stored handshake status and tasks are
 * private, and the package-level static methods give other package code access to them.
 */
package prirono;

import javax.net.ssl.SSLEngineResult;

import prirono.syncexec2.MappedComponent;

public final class SslHandshaker extends MappedComponent {

	private final PacketBase socket;

	private boolean ready;

	private SslStreamChannel state;

	private final String prefix;

	private final SslEngineWrapper engine;

	private int step;

	SslStreamChannel getState() {
		return state;
	}

	/**
	 * The socket is registered through detachOnError and attachWatcher, and setSocket later
	 * removes it as a child; the prefix is wrapped in brackets with a trailing space.
	 */
	public SslHandshaker(SslEngineWrapper engine, final PacketBase socket, final String prefix) {
		super(socket.getComponent());
		this.socket = socket;
		this.engine = engine;
		this.prefix = "[" + prefix + "] ";
		this.detachOnError(socket);
		this.attachWatcher(socket);
	}

	/**
	 * Both tasks are created once per handshaker and are handed out through getStartTask and
	 * getFinishTask.
	 */
	private final Runnable startTask = new HandshakeTask(this);

	private final Runnable finishTask = new SslTaskRunner(this);

	private SSLEngineResult.HandshakeStatus handshakeStatus;

	/**
	 * A status stored through setHandshakeStatus is returned once and then cleared; otherwise the
	 * status of the engine's last result is read.
	 */
	private SSLEngineResult.HandshakeStatus nextHandshakeStatus() {
		SSLEngineResult.HandshakeStatus x;
		if (handshakeStatus != null) {
			x = handshakeStatus;
			handshakeStatus = null;
		} else {
			x = engine.getLastResult().getHandshakeStatus();
		}
		return x;
	}

	@Override
	public void onInit() {
		Logger.logLevel("Starting SSH handshake on " + socket, 15, "SSLStHnds");
		// The start task is posted to run later rather than being run inline.
		postRunnable(startTask);
		scheduleRestart(30000);
	}

	static Runnable getStartTask(SslHandshaker handshaker) {
		return handshaker.startTask;
	}

	static void listen(SslHandshaker handshaker, prirono.syncexec2.Launchable trigger,
			Runnable task) {
		handshaker.startSimple(trigger, task);
	}

	static Runnable getFinishTask(SslHandshaker handshaker) {
		return handshaker.finishTask;
	}

	static int getStep(SslHandshaker handshaker) {
		return handshaker.step;
	}

	static void setState(SslHandshaker handshaker, SslStreamChannel state) {
		handshaker.state = state;
	}

	/**
	 * Forwards to shutdownWithCode and returns its result.
	 */
	static boolean checkState(SslHandshaker handshaker, int value) {
		return handshaker.shutdownWithCode(value);
	}

	static void setReady(SslHandshaker handshaker, boolean ready) {
		handshaker.ready = ready;
	}

	static void setStep(SslHandshaker handshaker, int step) {
		handshaker.step = step;
	}

	static Runnable taskFor(SslHandshaker handshaker, int id) {
		return handshaker.createStatusRunnable(id);
	}

	static SslEngineWrapper getEngine(SslHandshaker handshaker) {
		return handshaker.engine;
	}

	static String getPrefix(SslHandshaker handshaker) {
		return handshaker.prefix;
	}

	static SSLEngineResult.HandshakeStatus nextHandshakeStatus(SslHandshaker handshaker) {
		return handshaker.nextHandshakeStatus();
	}

	static boolean isReady(SslHandshaker handshaker) {
		return handshaker.ready;
	}

	static void setHandshakeStatus(SslHandshaker handshaker,
			SSLEngineResult.HandshakeStatus status) {
		handshaker.handshakeStatus = status;
	}

	/**
	 * Returns what addCompletion reports for registering the signal's fire method.
	 */
	static boolean accept(SslHandshaker handshaker, prirono.syncexec2.Signal signal) {
		// The signal fires once the handshake has ended.
		return handshaker.addCompletion(signal::fire);
	}

	/** The socket is handed on to the channel built over it: the handshaker no longer stops it. */
	static void setSocket(SslHandshaker handshaker, PacketBase socket) {
		handshaker.removeChild(socket);
	}

	static PacketBase getSocket(SslHandshaker handshaker) {
		return handshaker.socket;
	}
}
