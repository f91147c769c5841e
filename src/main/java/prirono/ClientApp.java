/*
 * Background host application: the constructor reads an XML settings element to fix the platform,
 * unique id, version name and variant, builds the background component, socket system and time
 * source, and may decode a "unique" value in a task run on the time source. Starting is left to
 * startBackgroundActions, which starts the socket system and time source and makes sure the
 * component runs. An attribute map, guarded by one Monitor, serves plain attributes, properties
 * and service handles cached under their connector.
 */
package prirono;

import java.io.File;

import prirono.collect.util.HashMap;
import prirono.collect.util.MapCollection;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.ChainedException;
import prirono.util.ConfigParser;
import prirono.util.Listener;
import prirono.util.Payload;
import prirono.util.PayloadBuilder;
import prirono.util.StringCodec;
import prirono.util.TaskFactory;
import prirono.util.xml.AttributeHolder;
import prirono.util.xml.XmlElement;

public final class ClientApp extends HostResolver2 {
	/**
	 * Set only through setCallback.
	 */
	private Payload callback;

	/**
	 * Keys are attribute names or Connector3 objects for cached handles; after construction every
	 * access holds lock.
	 */
	private final HashMap attributes = new HashMap();

	private final Monitor lock = Monitor.create(this);

	private final Listener hub = new Listener(false);

	/**
	 * Registered with the IP country database lock at the end of the constructor.
	 */
	private final Runnable backgroundRunner = new IpDatabaseWarningTask(this);

	private File dataDir;

	private Connector2 settings;

	static LoggableBase timeSourceOf(ClientApp app) {
		return app.timeSource;
	}

	public ClientApp(String variantName, String platformName, String uniqueIdName, XmlElement settingsElement, String dataDirName, boolean useTimeServer, Hub timeServerArg, ComponentProvider componentProvider, StreamFactory streamFactory, ConnectionFactory connectionFactory, ComponentFactory2 componentFactory, MarkerTwo nodeInfoArg, IpAddress2 localAddress, MapCollection collection) {
		// Seed attributes are copied first; a null collection leaves the map empty.
		if (collection != null) {
			this.attributes.putAll(collection);
		}
		XmlElement config = settingsElement.asWrapped();
		// A null name leaves dataDir null, and FileBackedStore receives that null as is.
		this.dataDir = dataDirName == null ? null : new File(dataDirName);
		this.settings = new FileBackedStore(config, this.dataDir);
		// A null platform name falls back to the built-in default name.
		this.platform = platformName == null ? "android-sdk" : platformName;
		this.timeServer = timeServerArg;
		this.nodeInfo = nodeInfoArg;
		// The id is looked up through SuperNodeIds under the given name, or under "NOID" when the
		// name is null.
		this.uniqueId = SuperNodeIds.getSuperIdOrDefault(config, uniqueIdName == null ? "NOID" : uniqueIdName);
		// The version name gets the platform at part 3 and the unique id at part 1; the
		// component's own name adds "background" at part 5.
		this.version = QualifiedName.EMPTY.withPartAt(3, this.platform).withPartAt(1, this.uniqueId);
		String versionString = config.getAttributeOrDefault("Version", "130417A@v313");
		// A different configured Version is only logged as an assertion; construction continues.
		if (!versionString.equals("130417A@v313")) {
			Assert.logAssertion(false, "We're built as android-sdk (dalvik) 130417A@v313 but our XML configuration requests " + versionString);
		}
		// An explicit variant wins; otherwise the config's Variant attribute, or an empty string.
		this.variant = variantName == null ? config.getAttributeOrDefault("Variant", "") : variantName;
		this.component = SyncTSComponent.create(this, SuperNodeIds.getSuperIdOrDefault(config, "background"), 0, this.version.withPartAt(5, "background"));
		this.component.markImmortal();
		this.networkManager = new SocketSystem(this, streamFactory, connectionFactory, componentFactory, componentProvider, localAddress);
		this.component.getClockTimer();
		// The config's UseTimeserver attribute overrides the argument: true gives an NtpClock on
		// the background component, false a time source from the default log formatter.
		if (!ConfigParser.readBoolOr(config, "UseTimeserver", useTimeServer)) {
			this.timeSource = LoggableBase.DEFAULT_LOG_FORMATTER.create(this);
		} else {
			this.timeSource = new NtpClock(this.component);
		}
		this.proxyConfig = componentFactory;
		String uniqueString = ConfigParser.readStringOr((AttributeHolder)config, "unique", (String)null);
		if (uniqueString != null) {
			byte[] uniqueBytes;
			// The value is first decoded as an encoded string; if that throws or yields null, it
			// is parsed as an endpoint and its address bytes are used.
			try {
				uniqueBytes = StringCodec.decode(uniqueString);
			} catch (ChainedException notEncoded) {
				uniqueBytes = null;
			}
			if (uniqueBytes == null) {
				EndPoint endpoint = ConfigParser.parseEndpointOr(uniqueString, (EndPoint)null);
				if (endpoint != null) {
					uniqueBytes = PayloadBuilder.addressBytes(endpoint);
				}
			}
			// With no bytes, uniqueCache stays null and no DecodeTask is run.
			if (uniqueBytes != null) {
				this.uniqueCache = Monitor.create(this + " unique");
				this.timeSource.runTask(new DecodeTask(this, uniqueBytes));
			}
		}
		// The warning runner is registered wrapped by the background component.
		IpCountryDatabase.lock.register(this.component.wrapTask(this.backgroundRunner));
	}

	private String variant;

	/**
	 * Order: socket system, then the time source's start task scheduled on the component, then the
	 * component started if needed, then the backgroundActionsStarted marker with an empty-string
	 * value.
	 */
	public void startBackgroundActions() {
		this.networkManager.start();
		this.component.scheduleMT(TaskFactory.createStartTask(this.timeSource));
		this.checkComponentRunning();
		this.setAttribute("backgroundActionsStarted", "");
	}

	@Override
	public SyncTSComponent getComponent() {
		return this.component;
	}

	@Override
	public LoggableBase getTimeSource() {
		return this.timeSource;
	}

	@Override
	public Object setAttribute(String name, Object value) {
		synchronized (this.lock) {
			Object previous;
			// A null value removes the entry, so null is never stored; the previous value, or
			// null, is returned.
			if (value == null) {
				previous = this.attributes.remove(name);
			} else {
				previous = this.attributes.put(name, value);
			}
			return previous;
		}
	}

	static SyncTSComponent componentOf(ClientApp app) {
		return app.component;
	}

	@Override
	public ServiceHandle obtain(Connector3 connector) {
		synchronized (this.lock) {
			ServiceHandle handle = (ServiceHandle)this.attributes.get(connector);
			// A missing handle or one no longer ready is replaced by resolving the connector again
			// and caching it under the connector, all while holding the lock.
			if (handle == null || !handle.isReady()) {
				HashMap attrs = this.attributes;
				handle = connector.resolve(this);
				attrs.put(connector, handle);
			}
			return handle;
		}
	}

	@Override
	public Hub getTimeServer() {
		return this.timeServer;
	}

	private final String platform;

	private final Hub timeServer;

	private final MarkerTwo nodeInfo;

	@Override
	public String getPlatform() {
		return this.platform;
	}

	@Override
	public Object getAttribute(String name) {
		synchronized (this.lock) {
			return this.attributes.get(name);
		}
	}

	private void checkComponentRunning() {
		// Schedules the component only if it has not started yet.
		if (!this.component.isStarted()) {
			this.component.scheduleSelf();
		}
	}

	@Override
	public QualifiedName getVersion() {
		return this.version;
	}

	@Override
	public String getVariant() {
		return this.variant;
	}

	@Override
	public XmlElement getConfig() {
		return this.settings.getConfig();
	}

	@Override
	public boolean isBackground() {
		return true;
	}

	/** The requests tracked for the app on its background component, made on first use. */
	static RequestTracker getRequests(ClientApp app) {
		// Created lazily from the component's event queue; later calls return the same tracker.
		if (app.requests == null) app.requests = app.component.getOrCreateEventQueue().createTracker();
		return app.requests;
	}

	private RequestTracker requests;

	static SyncTSComponent getContext(ClientApp app) {
		return app.component;
	}

	static Listener hubOf(ClientApp app) {
		return app.hub;
	}

	@Override
	public String getUniqueId() {
		return this.uniqueId;
	}

	@Override
	public String getId() {
		return this.uniqueId;
	}

	@Override
	public Object getProperty(String name) {
		return getAttribute(name);
	}

	@Override
	public Object getProperty(String name, Object defaultValue) {
		// Null is never stored, so null here means absent and the default is returned.
		Object value = getAttribute(name);
		return value == null ? defaultValue : value;
	}

	@Override 
	public SocketSystem getNetworkManager() {
		return this.networkManager;
	}

	@Override 
	public Connector2 getSettings() {
		return this.settings;
	}

	static void setCallback(ClientApp app, Payload callback) {
		app.callback = callback;
	}

	/**
	 * Created only when the unique value gave bytes; null otherwise.
	 */
	private Monitor uniqueCache;

	private final String uniqueId;

	private final QualifiedName version;

	private final SyncTSComponent component;

	private final SocketSystem networkManager;

	private final LoggableBase timeSource;

	private final ComponentFactory2 proxyConfig;

}
