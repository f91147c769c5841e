package prirono;

import javax.net.ssl.SSLContext;

import prirono.util.OctoBuffer;

/** Accepts incoming connections on an SSL transport and runs the
 * server side of the handshake on them.
 */
public final class SslListener extends IdleAwareComponent implements ListenerHandler {
	private ResultHandler handler;
	private final SslTransport address;
	// The SSL context; may be null
	private final SSLContext sslContext;
	
	/**
	 * Passed to the prefix dispatcher when this listener registers.
	 */
	static final int[] cipherSuites = new int[] {
				32866, 
				32829, 
				5635
			};
	@Override
	public void handle(OctoBuffer detach, PacketBase request) {
		// Each accepted connection gets its own engine and handshaker.
		SslEngineWrapper engine = new SslEngineWrapper(this.sslContext, true);
		// Bytes already read before the handoff go to the engine first so the handshake sees them.
		if (detach != null) {
			//	Hand over the data already read to the engine
			engine.enqueueInbound(detach);
		}		
		SslHandshaker ies = new SslHandshaker(engine, request, "server");
		ies.start();
		addChildTask(ies);

		ies.addCompletion(new ResponseTask(this, ies, request));
	}

	@Override
	protected void onAttached(ConfigElement addr) {
		// A bound address other than the inner one is only logged; the listener keeps running.
		if (!addr.equals(address.inner)) {
			Assert.logAssertion(false, this.address.toDescription() + ": SSL baseaddr " +
					this.address.inner + " appears to be wildcard, became " +
		            addr);
		}
	}

	/** Create a listener for the given address. It registers with the prefix
	 * dispatcher for the inner address of the transport, or shuts down with an
	 * error if no SSL context is given.
	 */
	protected SslListener(NetContext context, SslTransport address, SSLContext sslContext)
	{
		super(context.component);
		this.address = address;
		this.sslContext = sslContext;
        // With no SSL context the listener shuts down with 40110 and never registers with the
        // dispatcher.
        if(sslContext == null) {
			Logger.logLevel((Object) "SHUTDOWN_SSL_INIT_FAILED", 143, "SSLSSS");
			shutdownWithCode(40110);		
        }
		else PrefixDispatcher.register(context, address.inner, SslListener.cipherSuites, this);
	}
	/** Return the transport this listener is bound to. */
	public SslTransport getAddress() { return address; }
	@Override
	public ConfigElement getEndpoint() { return getAddress(); }
	@Override
	public ComponentRoute getListener() { return getAddress(); }
	@Override
	public boolean isReady3() { return isNullOrIdle(handler); }
	@Override
	public void setListener(ResultHandler handler) { this.handler=handler; }

	static ResultHandler listenerOf(SslListener listener) { return listener.handler; }
}
