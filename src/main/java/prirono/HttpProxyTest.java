/*
 * Probes an HTTP path, either directly or through a proxy, and records what the replies reveal.
 * onInit opens a TCP connection to the proxy or straight to the target and hands control to
 * startTask. The static package-level accessors expose private state and steps to other classes of
 * the package, such as the task objects built with this test. A reply carrying X-BlueCoat-Via
 * clears headerSeen and a 407 sets authFailed. Any other reply goes to finishExamination, which
 * ends the test on a non-200 status, runs a HandshakeSocket over the session for CONNECT tests, or
 * parses the reply into XML. isActive, isFinished and toXml read these results only after the test
 * is done.
 */
package prirono;

import prirono.platform.ProxyAuthenticator;
import prirono.platform.Platform;
import prirono.syncexec2.ShutdownState;
import prirono.syncexec2.RunnableComponent;
import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.Listener;
import prirono.util.ChainedException;
import prirono.util.MathUtils;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlParser;

/**
 * Executes a series of request-response interactions with a proxy in order to compile
 * some information about the proxy, such as whether it supports CONNECT or asks for authentication.
 */
public final class HttpProxyTest extends RunnableComponent implements XmlExportable {
	/**
	 * This header is checked on each reply path, and its presence clears headerSeen, which
	 * isActive reports.
	 */
	public static final HeaderName blueCoatViaHeader= HeaderName.intern("X-BlueCoat-Via");
	private PacketBase session;
	private ProxyAuthenticator authHelper;
	private HandshakeSocket innerTest;
	private XmlNode xmlReply;
	private boolean headerSeen=true;
	private boolean authFailed=false;
	/**
	 * The five task objects are created once per test, and each is bound to it. startTask runs
	 * once the TCP connection opens, and challengeTask and replyTask are handed out through the
	 * static getters.
	 */
	private final Runnable startTask=new HeaderSender(this);
	private final Runnable replyTask=new ReceiveHeaderTask(this);
	private final Runnable examineTask=new AuthHeaderSender(this);
	private final Runnable challengeTask=new ConnectTask4(this);
	private final Runnable timeoutTask=new AuthHeaderReceiver(this);
	private boolean logging;
	private final EndPoint hostAddr;
	private final boolean useProxy;
	private final EndPoint targetAddr;
	private final boolean connect;
	private final boolean isDirect;
	
	private void finishExamination(HttpResponseHeader header) {
    if (logging) logDebug("finishExamination: [" + targetAddr + "] response\n" + header);
    
    // Any status other than 200, including redirects, ends the test with the same code used when a
    // 200 reply fails to parse.
    if(header.getStatusCode()!=200) {
      shutdownWithCode(40013);
    } else if(connect){
      innerTest = new HandshakeSocket(session,false);
      innerTest.logPrefix="TestHttp("+targetAddr+"): ";
      startSimple(innerTest,createStatusRunnable(40001));
    } else{
      try {
        xmlReply = XmlParser.parse(header);
        shutdownWithCode(40001);
      } catch (ChainedException h) {
        Logger.logFull(h, "Failed to parse ostensibly OK response from "+this, 12, "pe.TsHTTP");
        shutdownWithCode(40013);
      }
    }
	}
	
	/**
	 * Test over a TCP connection group: the proxy address comes from the group's transport,
	 * isDirect is false, and b selects a CONNECT test rather than a plain path request.
	 */
	HttpProxyTest(TcpConnectionGroup tcpSocketChannelGroup, boolean useProxy, EndPoint destAddr, boolean b) {
		super(tcpSocketChannelGroup.getComponent());
		logging = ProxyExaminer2.isDebugMode();
		// Logging is kept for only one in four tests unless debug mode is on
		if (logging && !ProxyExaminer2.debugMode && MathUtils.randomInt(4)!=0){
			Logger.logLevel("Randomly will not log TestHttp. server: "+destAddr+", useProxy: "+useProxy,15,"pe.TsHTTP");
			logging = false;
		}
		hostAddr=tcpSocketChannelGroup.getTransport();
		this.useProxy=useProxy;
		targetAddr=destAddr;
		connect=b;
		isDirect=false;
	}
	
	/**
	 * Valid only once the test is done, as the assertion enforces; returns true unless some reply
	 * carried the X-BlueCoat-Via header.
	 */
	@Override
	public boolean isActive(){
		Assert.checkAssertion(isDone());
		return headerSeen;
	}
	
	private void examineReply2(HttpResponseHeader response) {
		
		if (logging) logDebug("examineReply(connect=" + connect + "): [" + targetAddr + "] responded\n" + response);
		
		if (response.getHeader(blueCoatViaHeader) != null) {
			if (logging) logDebug("Received the header option " + blueCoatViaHeader + " [" + targetAddr + "]");
			headerSeen = false;
		}
		// A 407 marks authFailed, loads the platform authenticator into authHelper (which toString
		// shows) and ends the test with its own code; any other status goes on to
		// finishExamination.
		if (response.getStatusCode() == 407) {
			authFailed = true;
			authHelper = Platform.get().getAuthenticator();
			Logger.logLevel("Failed to initialize authenticate helper. [" + targetAddr + "]",10,"pe.TsHTTP");
			shutdownWithCode(40023);
		} else {
			finishExamination(response);
		}
	}
	
	@Override
	public String toString() {
		
		return "TestHttp("
		+hostAddr+","
		+targetAddr+","
		+connect+","
		+isDirect+","
		+useProxy+","
		+session+","
		+true+","
		+headerSeen+","
		+authHelper+")";
	}
	
	@Override
	public boolean isFinished() {
		Assert.checkAssertion(isDone());
		return authFailed;
	}
	
	/**
	 * Precondition: a target is always needed, and a proxy address only when useProxy is set. The
	 * connection goes to the proxy or straight to the target, and startTask follows it; with
	 * logging on, LogFinishedTask is added as a completion.
	 */
	@Override
	protected void onInit() {
		Assert.checkAssertion(targetAddr!=null && (!useProxy||hostAddr!=null));
		
		connectTo(useProxy?hostAddr:targetAddr,startTask);
		if (logging) {
			addCompletion(new LogFinishedTask(this));
		}
	}
	
	private HttpRequestHeader buildRequest(boolean auth) {
		HttpRequestHeader request = new HttpRequestHeader();
		if(!connect){
			if(useProxy && !auth)
				request.setPath("http://" + targetAddr + "/proxytest/protocol3/" + component.getSystem().getId());
			else
				request.setPath("/proxytest/protocol3/"+component.getSystem().getId());
		}else if(connect){
			request.setMethod("CONNECT");
			request.setPath(targetAddr.toString());
		}
		// With auth true, only the method and path are set; Host, HTTP/1.1 and the default user
		// agent are added only to non-auth requests.
		if(!auth){
			request.setHost(targetAddr.toString());
			request.setProtocol("HTTP/1.1");
			request.addDefaultUserAgent();
		}
		return request;
	}
	
	static EndPoint getTargetAddr(HttpProxyTest test) {
		return test.targetAddr;
	}
	
	/**
	 * Handles a challenge reply: it records the BlueCoat header as the other reply paths do, then
	 * logs and ends the test with a code of its own.
	 */
	private void replyNtlmChallenge(HttpResponseHeader response) {
		if (logging) logDebug("replyNTMLChallengeHeader [" + targetAddr + "]");
		
		if (response.getHeader(blueCoatViaHeader) != null) {
			headerSeen = false;
		}
		buildRequest(false);
		Logger.logLevel("authenticateHelper.addReplyNTLM [" + targetAddr + "] returned null.",10,"pe.TsHTTP");
		shutdownWithCode(40108);
	}
	
	static void setSession(HttpProxyTest test, PacketBase session) {
		test.session = session;
	}
	
	static Runnable getChallengeTask(HttpProxyTest test) {
		return test.challengeTask;
	}
	
	private void logDebug(String line) {
		if (logging) {
			Logger.logLevel(""+line,15,"pe.TsHTTP");
		}
	}
	
	static boolean isLogging(HttpProxyTest test) {
		return test.logging;
	}
	
	/**
	 * Direct test built from a component: connect is false and isDirect is true. logging keeps its
	 * default of false, so no debug lines or LogFinishedTask are produced.
	 */
	HttpProxyTest(SyncTSComponent component, EndPoint peer, boolean proxy, EndPoint dest) {
		super(component);
		hostAddr=peer;
		useProxy=proxy;
		targetAddr=dest;
		connect=false;
		isDirect=true;
	}
	
	static boolean isDirectTest(HttpProxyTest test) {
		return test.isDirect;
	}
	
	static boolean isConnectTest(HttpProxyTest test) {
		return test.connect;
	}
	
	static PacketBase getSession(HttpProxyTest test) {
		return test.session;
	}
	
	/**
	 * Opens a direct TCP connection to peer on the component's clock timer and starts it through
	 * startSimple, together with a LocalAddressUpdater that holds the connection, the peer and the
	 * callback.
	 */
	private void connectTo(EndPoint peer, Runnable callback) {
		Connection2 bridge = new TcpEndpoint(peer).open(component.getClockTimer(), ConnectionOptions.DIRECT);
		startSimple(bridge,new LocalAddressUpdater(this,bridge,peer,callback));
	}
	
	static void examineReply(HttpProxyTest test, HttpResponseHeader response) {
		test.examineReply2(response);
	}
	
	static void debugLog(HttpProxyTest test, String line) {
		test.logDebug(line);
	}
	
	/**
	 * Same as examineReply2, except that a 407 is not singled out, so it reaches finishExamination
	 * as a non-200 status.
	 */
	private void handleReply(HttpResponseHeader response) {
	
		if (response.getHeader(blueCoatViaHeader) != null) {
			headerSeen = false;
		}
	
		finishExamination(response);
	}
	
	static void replyChallenge(HttpProxyTest test, HttpResponseHeader response) {
		test.replyNtlmChallenge(response);
	}
	
	/**
	 * A CONNECT test reports the nested handshake test's XML and a plain test reports the parsed
	 * reply; the result is null if the test ended before either was set.
	 */
	@Override
	public XmlNode toXml() {
		return innerTest!=null ? innerTest.toXml() : xmlReply;
	}
	
	static void runTaskThen(HttpProxyTest test, Listener task, Runnable callback) {
		test.startSimple(task, callback);
	}
	
	static void handleReplyOf(HttpProxyTest test, HttpResponseHeader response) {
		test.handleReply(response);
	}
	
	static Runnable getReplyTask(HttpProxyTest test) {
		return test.replyTask;
	}
	
	static HttpRequestHeader buildRequestFor(HttpProxyTest test, boolean auth) {
		return test.buildRequest(auth);
	}
	
	static boolean acceptResult(HttpProxyTest test, ShutdownState completion) {
		return test.adoptStatus(completion);
	}
	
	static boolean usesProxy(HttpProxyTest test) {
		return test.useProxy;
	}
	
	// The test takes the connected session over: it is stopped together with the test.
	static boolean handleMessage(HttpProxyTest test, Listener session) {
		return test.addChildTask(session);
	}
}
