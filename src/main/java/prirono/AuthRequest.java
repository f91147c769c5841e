package prirono;

import prirono.p.cjava.noobfs.AuthenticateException;
import prirono.platform.PlatformApi;
import prirono.platform.ProxyAuthenticator;
import prirono.syncexec2.RunnableComponent;
import prirono.syncexec2.SessionComponent;

/**
 * Sends a first request carrying the configured credentials, if any, over the connection.
 * Without credentials the authentication token is empty.
 */
public final class AuthRequest extends RunnableComponent
{
	private final PacketBase						   connection;
	private final HttpRequestHeader					   channel;
	private final ConnectionOptions					   clientConfig;
	private String									   authToken;
	// Connect ids are numbered in creation order (form chosen: no id is issued elsewhere).
	private static final java.util.concurrent.atomic.AtomicLong lastId = new java.util.concurrent.atomic.AtomicLong();
	private final long id = lastId.incrementAndGet();

	@Override
	protected void onInit()
	{
		PlatformApi provider = clientConfig.auth;
		// A null provider and null credentials both take the no-authentication path. Only that
		// path sets the token and status 40001 here.
		if (provider!=null)
		{ ProxyAuthenticator clientCred = provider.getAuthenticator();
		  if (clientCred!=null)
		  { applyCredentials(clientCred);
		    channel.setProtocol("HTTP/1.1"); channel.addDefaultUserAgent();
			Logger.logFull(channel,"Sendning first request for authentication to "+connection,15,"socksys");
			SessionComponent ses = new SessionComponent(connection,channel,false,false,null);
			startSimple(ses,new ProxyAuthTask(this,ses,clientCred));
			return; }}
		// no authentication needed
		authToken = "";
		shutdownWithCode(40001);
	}

	private void applyCredentials(ProxyAuthenticator credentials)
	{
		// The first request carries the authenticator's opening NTLM token, made without a challenge.
		try
		{ String token = credentials.authenticate(null);
		  if (token != null) channel.setHeaderValue(ProxyAuthenticator.PROXY_AUTHORIZATION, "NTLM " + token); }
		catch (AuthenticateException ae)
		{ Logger.logFull(ae, "No opening authentication token", 12, "socksys"); }
	}

	static PacketBase connectionOf(AuthRequest request) { return request.connection; }

	static String tokenOf(AuthRequest request) { return request.authToken; }

	static void setAuthToken(AuthRequest request, String token) { request.authToken = token; }

	static void handleStatus(AuthRequest request, int code) { request.shutdownWithCode(code); }

	/**
	 * Stays null until set; onInit sets it to an empty string only when no credentials are used.
	 */
	public String getAuthToken() { return authToken; }

	public long getId() { return id; }

	public AuthRequest(PacketBase cn, HttpRequestHeader ch, ConnectionOptions config)
	{
		super(cn.getComponent());
		this.connection=cn; this.channel=ch;
		this.clientConfig=config;
	}
}
