package prirono;

import prirono.auth.Credentials;
import prirono.syncexec2.RunnableComponent;
import prirono.syncexec2.SessionComponent;

/**
 * Sends a first request carrying the configured credentials, if any, over the connection.
 * Without credentials the authentication token is empty.
 */
public final class AuthRequest extends RunnableComponent
{
	private final Connection						   connection;
	private final HttpRequestHeader					   channel;
	private final ConnectionOptions					   clientConfig;
	private String									   authToken;

	@Override
	protected void onInit()
	{
		AuthenticationProvider provider = clientConfig.auth;
		// A null provider and null credentials both take the no-authentication path. Only that
		// path sets the token and status 40001 here.
		if (provider!=null)
		{ Credentials clientCred = provider.getCredentials();
		  if (clientCred!=null)
		  { applyCredentials(clientCred);
		    channel.setProtocol("HTTP/1.1"); channel.addDefaultUserAgent();
			Logger.logFull(channel,"Sendning first request for authentication to "+connection,15,"socksys");
			SessionComponent ses = new SessionComponent(connection,channel,false,false,null);
			startSession(ses,new ProxyAuthTask(this,ses,clientCred));
			return; }}
		// no authentication needed
		authToken = "";
		setStatus(40001);
	}

	/**
	 * Stays null until set; onInit sets it to an empty string only when no credentials are used.
	 */
	public String getAuthToken() { return authToken; }

	public AuthRequest(Connection cn, HttpRequestHeader ch, ConnectionOptions config)
	{
		super(cn.getComponent());
		this.connection=cn; this.channel=ch;
		this.clientConfig=config;
	}
}
