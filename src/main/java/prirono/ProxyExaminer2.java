/*
 * Settles the proxy configuration for a component. A manual "proxyConfig" element is parsed first;
 * if it parses and the host has a routable address, the examiner shuts down at once, 40001 if
 * proxied and 40027 if not, without creating finders. Otherwise a DNS cache, http and https proxy
 * finders and a selector over the http finder run as child tasks, and onInit starts them. The
 * result is read through getProxy after shutdown.
 */
package prirono;

import prirono.syncexec2.Listener;
import prirono.syncexec2.RunnableComponent;
import prirono.syncexec2.ShutdownState;
import prirono.syncexec2.Status;
import prirono.syncexec2.StatusCodes;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.ChainedException;
import prirono.util.xml.XmlElement;

/** Examines the http and https proxy candidates, or a manual proxy
 * configuration, to find the proxy configuration to use.
 */
@SuppressWarnings("javadoc")
public final class ProxyExaminer2 extends RunnableComponent {
	/** Overall timeout of the examination */
	static final int timeoutMillis = 105000 + Math.max(25000, Math.max(10000, 15000)) + 2000;

	// Set to true after the first time the method enableDebug() is called
	public static boolean debugMode = false;

    private final ProxyServerSelector sequence;
	private final ProxyFinder httpFinder;
	private final ProxyFinder httpsFinder;
	private TransportComponent2 manualProxy;
	private ProxyConfig proxy = null;

	/**
	 * A finished stop state succeeds only when the active configuration is proxied, code 40027
	 * otherwise; an unfinished one is adopted as this component's status.
	 */
	private void handleStop(ShutdownState w2) {
		if (w2.isDone()) {
			if (activeConfig().isProxied())
				this.shutdownWith(StatusCodes.NO_ERROR);
			else
				this.shutdownWithCode(40027);
		} else
			this.adoptStatus(w2);
	}
	/**
	 * Prefers the parsed manual configuration; without it manualProxy must already be set, since
	 * its session is asked for here.
	 */
	private ProxyConfig activeConfig() {
		return proxy != null ? proxy : manualProxy.createSession(true);
	}
	/**
	 * Logs only on the first call; later calls change nothing.
	 */
	static final void enableDebug() {
		if (!debugMode) {
			Logger.logLevel((Object) "Enables debug mode.", 15, "pe.PrEx3");
			debugMode = true;
		}
	}
	static final boolean isDebugMode() {
		return debugMode;
	}

	/**
	 * @param component2 the component to run on
	 * @param sysconf the configuration passed to the proxy finders
	 */
	public ProxyExaminer2(SyncTSComponent component2, ComponentFactory2 sysconf) {
		super(component2);

		if (isDebugMode())
			Logger.logLevel((Object) "ProxyExaminer3(component, sysconf) called.", 15, "pe.PrEx3");

	    // the manually set proxy configuration, if any
	    XmlElement config = component2.getSystem().getConfig().childOrDefault("proxyConfig", (XmlElement) null);
	    if (config != null) {
		    try
		    {
		    	proxy = ProxyConfig.parse(config);
		    }
		    catch (ChainedException ignoredException)
		    {
		    	// A parse failure leaves proxy null, so the finders run as if no manual
		    	// configuration existed.
		    	Logger.logLevel((Object) ("When parsing proxy configuration: " + ignoredException
		                  + ". Ignores manual proxy configuration."), 138, "pe.PrEx3");		    	
		    }
			// Routable means a best address exists and is not the IPv4 loopback.
			boolean haveRoutableIpValue = (component2.getClockTimer().owner.bestIpValue() != null) && !IpAddress2.LOOPBACK_V4
					.sameAddress(component2.getClockTimer().owner.bestIpValue());

			if (proxy != null && haveRoutableIpValue) {
				// Final fields must be assigned on every constructor path, so this early-return
				// path sets them to null.
				this.httpsFinder = null;
				this.httpFinder = null;
				this.sequence = null;

				if (proxy.isProxied()) {
					shutdownWithCode(40001);
					return;
				}
				shutdownWithCode(40027);
				return;
			}
	    }

		DnsLookupCache aderes = new DnsLookupCache(component2);
		this.addChildTask(aderes);

        this.httpFinder = new ProxyFinder(component2, sysconf, "http", aderes);
		this.addChildTask(httpFinder);
		this.httpsFinder = new ProxyFinder(component2, sysconf, "https", aderes);
		this.addChildTask(httpsFinder);
		this.sequence = new ProxyServerSelector(component2, httpFinder);

		// Both branches add the selector; only its completion differs: NotifyTask with a manual
		// configuration, OwnerRunnable without.
		if (proxy != null) {
			this.addChildTask(sequence);
			sequence.addCompletion(new NotifyTask(this));
		} else {
			this.addChildTask(sequence);
			sequence.addCompletion(new OwnerRunnable(this));
		}
		
		if (isDebugMode())
			post(new ProxyExaminerReportTask(this));
	}
	@Override
	protected void onInit() {
	    // Skipped after an early shutdown in the constructor, where the finders and selector are
	    // null.
	    if (!isShutdown()) {
			this.httpFinder.scheduleRestart(60000); // 60 seconds in milliseconds
			this.httpsFinder.scheduleRestart(60000);
			this.httpFinder.start();
			this.httpsFinder.start();
			this.sequence.start();
			// The overall wake-up is scheduled only when no manual configuration was parsed.
			if (this.proxy==null) {
				scheduleRunnable(ProxyExaminer2.timeoutMillis, new ProxyExamWakeTask(this));
			}
	    }
	}

	public ProxyConfig getProxy() {
		Assert.checkAssertion(isShutdown());
		return activeConfig();
	}

	static void setManualProxy(ProxyExaminer2 examiner, TransportComponent2 manual) {
		examiner.manualProxy = manual;
	}

	static void handleStopFor(ProxyExaminer2 examiner, ShutdownState state) {
		examiner.handleStop(state);
	}

	static ProxyServerSelector selectorOf(ProxyExaminer2 examiner) {
		return examiner.sequence;
	}

	static boolean takeOverFor(ProxyExaminer2 examiner, ShutdownState state) {
		return examiner.adoptStatus(state);
	}

	static ProxyFinder httpFinderOf(ProxyExaminer2 examiner) {
		return examiner.httpFinder;
	}

	static boolean handleStatusFor(ProxyExaminer2 examiner, Status status) {
		return examiner.shutdownWith(status);
	}

	static boolean addChildFor(ProxyExaminer2 examiner, Listener listener) {
		return examiner.addChildTask(listener);
	}

	static ProxyFinder httpsFinderOf(ProxyExaminer2 examiner) {
		return examiner.httpsFinder;
	}

	static TransportComponent2 manualProxyOf(ProxyExaminer2 examiner) {
		return examiner.manualProxy;
	}

}
