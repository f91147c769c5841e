package prirono.syncexec2;

import prirono.AbstractSession;
import prirono.Acceptor;
import prirono.AddressList;
import prirono.Assert;
import prirono.ConnectionOptions;
import prirono.ConfigElement;
import prirono.HostPort;
import prirono.HttpAddress;
import prirono.HttpRequestHeader;
import prirono.HttpResponseHeader;
import prirono.Logger;
import prirono.AddressSequence;
import prirono.NetContext;
import prirono.ProbeFilter;
import prirono.StreamingBase;

/**
 * Issues an HTTP request to one of a list of addresses, retrying over them,
 * and succeeds on the first good response.
 * When no address list is given the addresses are looked up for the host first.
 */
public class HttpRequestOperation 
	extends RetryingOperation
	implements ProbeFilter {
	
	public long 							sequence = 0;
	int 											connectTimeout = 5000;
	int 											readTimeout = 5000;
	Acceptor 									address = null;

	final protected String 				name2;
	/** The HTTP request header to send */
	final protected HttpRequestHeader 	target;

	protected final NetContext 			client;
	/** The HTTP hostname and port (used when there is no list of addresses) */
	private final HostPort 								registry;
	/** The addresses to connect to */
	AddressSequence 										addresses;
	/** The response to a successful request */
	private HttpResponseHeader 	response;

	private HttpRequestOperation(final NetContext client, final String name,
			final HostPort registry, final AddressSequence addresses,
			final HttpRequestHeader request) {
		super(client.component, name);
		// At least one of registry and addresses must be given.
		if (registry == null && addresses == null) {
			Assert.checkAssertion(false, "both hostname and addresses is missing");
		}
		name2 = name;
		this.client = client;
		this.registry = registry;
		this.addresses = addresses;
		target = request;
		// The attempt timeout becomes 5000 + 5000 = 10000 ms instead of the default 7000.
		setTimeouts(connectTimeout,readTimeout);
	}
		
		
	

	/** Construct to call the HTTP endpoint at addresses with the given request header */
	public HttpRequestOperation(NetContext client, String name, AddressList addresses, HttpRequestHeader request) {
		this(client,name,AddressSequence.forTarget(addresses),request);
	}

	public HttpRequestOperation(NetContext client, String name, AddressSequence addresses, HttpRequestHeader request) {
		this(client,name,null,addresses,request);
	}

	@Override
	protected final Attempt makeAttempt(int index) {
		// The first HttpAddress with a proxy wins. A non-HTTP entry fails the whole index with
		// 40025 at once, even if later entries are HTTP.
		for (ConfigElement entry : addresses.getAt(index).getAddresses()) {
			if (!(entry instanceof HttpAddress)) {
				Logger.logLevel((Object) ("Non-http address " + entry + " used with OperationHttpRequest2 " + this + " for " + addresses.toStringAt(index)), 5, name2);
				return newAttempt(40025);
			}
			ConnectionOptions proxy = client.getProxyConfig().routeFor(entry);
			if (proxy != null) {
				return new ReplyHandler(this, proxy, (HttpAddress) entry, index);
			}
		}
		// no usable proxy for any address of this entry
		addresses.hookRange(index, -2);
		// restart counts 40027 as communication impossible.
		return newAttempt(40027);
	}

	@Override	
	protected final void onInit() {
		// Without addresses, a DnsLookup for registry runs first, and ReadyTaskRunnable waits for
		// it to finish.
		if (addresses == null) {
			final DnsLookup lookup = new DnsLookup(component,registry);
			addChildTask((Listener) lookup);
			lookup.start();
			lookup.runOrDefer(new ReadyTaskRunnable(this,lookup));
		} else {
			if (addresses == null) {
				addresses = AddressSequence.fromSingle(new HttpAddress("", registry));
			}
			// One attempt slot per address entry.
			startAttempts(addresses.size());
		}
	}

	static HostPort registryOf(HttpRequestOperation operation) {
		return operation.registry;
	}

	final void onGoodResponse(final HttpResponseHeader response, final ReplyHandler handler) {
		Logger.logLevel((Object) ("Got good response from "+handler.request.getName()), 15, name2);
		// A response that arrives after this operation stopped changes nothing.
		if (isRunning()) {
			this.response = response;
			shutdownWithCode(40001);
		}
	}
	
	/** Parse the response assuming it is received ok.
	 */
	protected int parseResponse(AbstractSession attempt, HttpResponseHeader header) {
		int code;
		// Only 200 succeeds; any other status is logged and gives 40029, the lowest-ranked
		// failure.
		if (header.getStatusCode() == 200) {
			code = 40001;
		} else {
			Logger.logLevel((Object) (attempt.getName()+" responded "+header.getStatusLine()), 15, name2);
			code = 40029;
		}
		return code;
	}

	@Override
	protected final String addressAt(int index) {
		return addresses.toStringAt(index);
	}

	@Override
	public final String toString() {
		return target.getMethod() + " " + target.getPath();
	}

	public final void setTimeouts(final int connectTimeout, final int readTimeout) {
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		// For example, 3000 and 4000 give 7000 ms. Attempts read timeout when they are
		// constructed.
		timeout = this.connectTimeout + this.readTimeout;
	}

	@Override
	public final boolean accepts(final boolean current, final int code, final HttpResponseHeader reason) {
		return current;
	}

	static boolean finishWithCode(HttpRequestOperation operation, int code) {
		return operation.shutdownWithCode(code);
	}

	protected final StreamingBase findAddress(final ConnectionOptions proxy, final HttpAddress pinfo) {
		return null;
	}

}
