/*
 * Manages the single link to the local client that all stream sessions share. It launches the
 * client, opens a TCP socket and performs an XML handshake; on acceptance it runs a SessionManager
 * over that socket, and each registered session gets a channel from it. Control moves through
 * small task objects: ConnectHandler goes to the launcher, SocketConnectTask runs after the TCP
 * connect, HandshakeReplyListener gets the reply, ShutdownRetryTask runs when the socket ends, and
 * ReconnectTask or RelaunchTask handle delayed retries. These reach private state through the
 * static package helpers. The launching and connecting flags keep a second attempt from starting
 * while one is under way.
 */
package prirono.stream;

import prirono.Logger;
import prirono.TcpEndpoint;
import prirono.EndPoint;
import prirono.Connection2;
import prirono.IpAddress2;
import prirono.client.Channel2;
import prirono.client.Receiver;
import prirono.client.Problem2;
import prirono.client.ProblemFactory;
import prirono.client.SessionManager;
import prirono.client.SocketConnection;
import prirono.osa2.listeners.PrironoLauncher;
import prirono.osa2.listeners.ProblemListener;
import prirono.osa2.listeners.ProgressListener;
import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.TimedOperation;
import prirono.util.ByteOrderUtil;
import prirono.util.ChainedException;
import prirono.util.Triple;
import prirono.util.xml.XmlNode;
import prirono.collect.util.HashMap;
import prirono.collect.util.HashObjectSet;

public final class OctoSystem extends TimedOperation {
	/**
	 * Run by onShutdownComplete when set through setRunnable.
	 */
	private Runnable runnable;
	protected ProgressListener progressListener;
	protected ProblemListener problemListener;
	private String sessionName=null;
	/**
	 * Retry budgets. reconnect allows three delayed reconnects to the same host and port; after
	 * that, retryConnection resets reconnectCount and allows three relaunches. restart zeroes
	 * both.
	 */
	private int relaunchCount=0;
	private int reconnectCount=0;
	/**
	 * connecting is set by connectTo and cleared on handshake accept, address parse failure, retry
	 * exhaustion, or through setConnecting; launching is cleared only through setLaunching.
	 */
	private boolean launching=false;
	private boolean connecting=false;
	/**
	 * Stays null until a prirono-accept reply arrives; isConnected also requires it to be running.
	 */
	private SessionManager connection=null;
	private SocketConnection handshakeSocket=null;
	/**
	 * Rises by 10 per incrementProgress call and wraps to 0 after reaching 1000.
	 */
	private int progress=0;
	private PrironoLauncher launcher;
	protected final ProblemTranslator proxyConfig;
	/**
	 * Sessions from addSession; each one gets onConnected with a new channel when the handshake is
	 * accepted.
	 */
	private HashObjectSet sessions;
	private final HashMap players;
	protected final String name;
	protected final String randomId;// Random hex prefix used in the session ids

	protected OctoSystem(SyncTSComponent component, PrironoLauncher launcher, String name, String proxyHTMLFile,
			String localeName) {
		super(component);
		this.launcher = launcher;
		proxyConfig = proxyHTMLFile!=null? new ProblemTranslator(proxyHTMLFile,localeName):null;
		sessions = new HashObjectSet();
		players=new HashMap();
		// A name with anything other than ASCII letters and digits becomes empty; the name ends
		// each session's fullId after a comma. A null name throws NullPointerException in
		// isSimpleName.
		this.name=isSimpleName(name)? name:"";
		
		// Upper-case hex string that StreamSession puts before every session number in fullId.
		randomId = Long.toHexString((long) ((double) (268435456 + ByteOrderUtil.random.nextDouble() * (-268435457)))).toUpperCase();
		this.addCompletion(new StopSocketTask(this));
	}
	
	protected void setRunnable(Runnable r) {
		this.runnable = r;
	}


	/**
	 * A null problem with addAsTerminal still shuts down, using an internal-error problem; a null
	 * non-terminal problem is dropped. The listener gets the problem with its translated text,
	 * which is null when there is no proxyConfig.
	 */
	private void reportProblem(Problem2 problem, boolean addAsTerminal) {
		if (problem == null) {
			if (addAsTerminal)
				shutdownWith(ProblemFactory.localInternalError("No problem to shut down with."));
		} else {
			if (addAsTerminal)
				shutdownWith(problem);
			if (problemListener != null)
				problemListener.gotProblem(new Problem(problem, describeProblem(problem)));
		}
	}

	public void restart() {
		relaunchCount = 0;
		reconnectCount = 0;
		// Falls back to the "en" locale when the translator is not yet initialized.
		if (proxyConfig!=null && !proxyConfig.isInitialized())
			proxyConfig.setLocale("en");
		launchIfNeeded();
	}

	// True if the name consists only of ASCII letters and digits.
	private boolean isSimpleName(String s1) {
		boolean result = false;
		for (int i = 0; i < s1.length(); i++) {
			char charAt = s1.charAt(i);
			// Each clause rules out one range: digits, A-Z, a-z. A character outside all three
			// returns false, so "tv-2" stops at '-'. An empty string returns true.
			if ((charAt <= '/' || charAt >= ':') && (charAt <= '@' || charAt >= '[') && (charAt <= '`' || charAt > 'z'))
				return result;
		}
		result = true;
		return result;
	}

	/**
	 * Returns true only when a ConnectHandler was handed to the launcher; an attempt in progress
	 * or a running connection makes the call a logged no-op.
	 */
	private boolean launchIfNeeded() {
		boolean launched = false;
		Logger.logLevel("OctoSystem: setting up prirono system.", 15, "osys");
		if (this.launching) {
			Logger.logLevel("The launcher is currently launching.", 15, "osys");
		} else if (this.connecting) {
			Logger.logLevel("We are currently trying to make a connection to the client.", 15, "osys");
		} else if (this.isConnected()) {
			Logger.logLevel("We have a working connection already.", 15, "osys");
		} else {
			this.launching = true;
			launcher.launchPrironoClient(new ConnectHandler(this));
			launched=true;
		}
		return launched;
	}

	/**
	 * Example: after the third relaunch relaunchCount is 3, so the next call ends progress, clears
	 * connecting and reports a non-terminal io error instead of scheduling again.
	 */
	private void retryConnection() {
		if (!this.isShutdown()) {
			this.incrementProgress();
			reconnectCount = 0;
			if (relaunchCount < 3) {
				relaunchCount += 1;
				Logger.logLevel("Trying to re-launsh and connect in 1000 millis.", 15, "osys");
				component.scheduleAfterDelay(1000L, new RelaunchTask(this));
			} else {
				this.endProgress();
				this.connecting = false;
				reportProblem(ProblemFactory.ioError("Socket connection shut down and could not be re-established."), false);
			}
		}
	}
	
	/**
	 * Otherwise sets connecting and starts an asynchronous TCP connect; SocketConnectTask handles
	 * the outcome.
	 */
	private void connectTo(String host, int port) {
		if (isConnected()) {
			Logger.logLevel("We already have a working connection.", 15, "osys");
		} else if (handshakeSocket != null && handshakeSocket.isRunning()) {
			Logger.logLevel("We are already waiting for the handshake reply.", 15, "osys");
		} else if (connecting) {
			Logger.logLevel("We are already in the process of making connection.", 15, "osys");
		} else {
			this.incrementProgress();
			Logger.logLevel("Making new connection.", 15, "osys");
			Logger.logLevel("Tries to connect to " + host + ":" + port, 15, "osys");
			this.connecting = true;
			IpAddress2 address;
			try {
				address = new IpAddress2(host);
			} catch (ChainedException h1) {
				// Clearing connecting lets a later call try again; the parse error does not shut
				// the system down.
				this.connecting = false;
				reportProblem(ProblemFactory.connectParseError("unparsable address was '" + host + "' (" + h1 + ")"), false);
				return;
			}	
			Connection2 f = new TcpEndpoint(new EndPoint(address, port)).connect(component);
			f.addCompletion(new SocketConnectTask(this, f, host, port));
		}
	}
	
	/**
	 * Static package helpers that let task and listener classes reach this system's private state
	 * and methods.
	 */
	static SocketConnection getHandshakeSocket(OctoSystem system) {
		return system.handshakeSocket;
	}

	static void reconnectSystem(OctoSystem system, String host, int port) {
		system.reconnect(host, port);
	}
	
	/**
	 * On prirono-accept, the socket's handler switches from HandshakeReplyListener to the new
	 * SessionManager, which also writes through that socket. Every registered session then gets
	 * its channel, including sessions whose addSession call returned null.
	 */
	private void handleHandshakeReply(XmlNode node) {
		this.endProgress();
		if (node.name().equals("prirono-accept")) {
			this.connection = new SessionManager(false, component);
			this.connection.setOutbound((Receiver) this.handshakeSocket);
			this.handshakeSocket.setHandler((Receiver) this.connection);
			this.connection.start();
			this.connecting = false;
			Object[] keys = this.sessions.keys();
			for (int i = 0; i < keys.length; i++) {
				StreamSession session = (StreamSession)keys[i];
				session.onConnected(this.openChannel(session.type));
			}
		} else if (node.name().equals("prirono-deny")) {
			// If the problem child cannot be parsed, reportProblem substitutes an internal error.
			// A deny without that child is treated as a version mismatch; both cases shut down.
			if (node.hasChildWithName("problem")) {
				reportProblem(Problem2.parseOrNull(node, false), true);
			} else {
				reportProblem(ProblemFactory.versionMismatch(), true);
			}
		} else {
			reportProblem(ProblemFactory.protocolError("Expected handshake reply but got: " + node.toXmlString()), false);
		}
	}

	/**
	 * The returned channel is null while not connected; StreamSession.onStart then waits for
	 * handleHandshakeReply to call onConnected.
	 */
	protected Channel2 addSession(StreamSession session) {
		this.sessions.add(session);
		this.attachChild(session);
		session.addCompletion(new SessionRemoveTask(this, session));
		return this.openChannel(session.type);
	}

	/**
	 * Returns null rather than an empty array when no player was added, and PullStreamSession
	 * reports that case as a problem.
	 */
	protected PlayerTypeInfo[] getPlayers() {
		if (!players.isEmpty()) {
			PlayerTypeInfo[] infos = new PlayerTypeInfo[players.size()];
			Object[] os = players.values();
			for(int i=0;i<os.length;i++) {
				Triple entry=(Triple)os[i];
				infos[i]=new PlayerTypeInfo((String)entry.first,(String)entry.second,(String)entry.third);
			}
			return infos;
		}
		return null;
	}

	/**
	 * Sends 1000 only if some progress was reported and 1000 was not reached; the field keeps its
	 * value.
	 */
	private void endProgress() {
		if (progressListener != null && progress != 0 && progress != 1000) {
			Logger.logLevel("ending progress.", 15, "osys");
			progressListener.gotProgress(1000);
		}
	}

	/**
	 * Example: at 990 the next call gives 1000, and the call after that resets to 0 and reports
	 * 10. Without a listener the count stays put.
	 */
	private void incrementProgress() {
	    if (progressListener != null) {
	      if (this.progress == 1000) {
	    	  progress = 0;
	      }
	      this.progress += 10;
	      Logger.logLevel("progress " + progress, 15, "osys");
	      progressListener.gotProgress(progress);
	    }
	  }
	
	static void connectSystem(OctoSystem system, String host, int port) {
		system.connectTo(host, port);
	}

	/**
	 * A repeated id replaces the earlier entry.
	 */
	protected void addPlayer(String id, String name, String version) {
		Logger.logLevel("User adding player " + name + ", id: " + id + ", version: " + version, 15, "osys");
		Triple entry=new Triple(id, name, version);
		this.players.put(id, entry);
	}

	protected Channel2 openChannel(String type) {
		return this.isConnected()?this.connection.openChannel(type, null):null;
	}

	static void setLaunching(OctoSystem system, boolean launching) {
		system.launching = launching;
	}
	
	/**
	 * Example: the first three calls each schedule a ReconnectTask one second later, raising
	 * reconnectCount to 3. The fourth call falls through to retryConnection, which resets the
	 * count and uses up a relaunch.
	 */
	private void reconnect(String host, int port) {
		if (!this.isShutdown()) {
			this.incrementProgress();
			if (this.reconnectCount < 3) {
				reconnectCount += 1;
				Logger.logLevel("Trying to re-connect in 1000 millis.", 15, "osys");
				component.scheduleAfterDelay(1000L, new ReconnectTask(this, host, port));
			} else {
				this.retryConnection();
			}
		}
	}
	
	static void setHandshakeSocket(OctoSystem system, SocketConnection v) {
		system.handshakeSocket = v;
	}
	
	static SessionManager getConnection(OctoSystem system) {
		return system.connection;
	}
	
	static void setConnecting(OctoSystem system, boolean connecting) {
		system.connecting = connecting;
	}

	@Override
	protected void onShutdownComplete() {
		if (this.runnable != null)
			this.runnable.run();
	}

	public boolean isConnected() {
		return this.connection != null && this.connection.isRunning();
	}
	
	protected String describeProblem(Problem2 problem) {
		return this.proxyConfig!=null?this.proxyConfig.translate(problem):null;
	}
	
	static void dispatchHandshake(OctoSystem system, XmlNode node) {
		system.handleHandshakeReply(node);
	}

	static HashObjectSet getSessions(OctoSystem system) {
		return system.sessions;
	}

	static void tickProgress(OctoSystem system) {
		system.incrementProgress();
	}
	
	protected String getSessionName() {
		return this.sessionName;
	}

	static boolean launch(OctoSystem system) {
		return system.launchIfNeeded();
	}
	
	static void retry(OctoSystem system) {
		system.retryConnection();
	}
}
