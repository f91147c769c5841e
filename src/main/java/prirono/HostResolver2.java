/*
 * Resolves configured server names to host lists for an abstract host whose config, component and
 * services are supplied by subclasses. getServerAddress takes a host string from getServerHosts,
 * which prefers an "override.<server>" config attribute over the built-in defaultHosts names, and
 * parses it into a HostList. Resolver listeners are kept together with the component they were
 * attached from.
 */
package prirono;

import prirono.syncexec2.SyncTSComponent;
import prirono.util.xml.XmlElement;

public abstract class HostResolver2
    implements TimeSource3
{
    public final HostList getServerAddress
	(String server, int port,
	 boolean fail) {
	// overrideOnly is false here, so the string is the override or the defaults, never null.
	String safePart 
	    = getServerHosts(server, fail, false);
	HostList ra;
	try {
	    ra = new HostList(port, safePart);
	}
	catch (prirono.util.ParseException pe) {
	    Logger.log
		(getConfig()
		 .name()
		 + ": Bad format of " + server
		 + " address override: " + pe.getMessage(), 5);
	    ra = new HostList
		(defaultHosts(server, fail), 
		 port);
	}
	return ra;
    }

    public final String getServerHosts
	(String server, boolean fail, 
	 boolean overrideOnly) {
	String result = null;
	String override = "override." + server;
	String configured 
	    = getConfig().getAttributeOrDefault
	    (override, (String) null);
	// With no override the result is null when overrideOnly is true, and the default names
	// otherwise.
	if (configured == null) {
	    if (!overrideOnly)
		result = defaultHosts(server, fail);
	}
	else {
	    result = configured.trim();
	    // Only text before the first space is kept: for server "time" and override " a.x b.y ",
	    // trimming gives "a.x b.y" and the result is "a.x".
	    int space = result.indexOf(' ');
	    if (space >= 0) {
		Logger.log
		    (getConfig()
		     .name()
		     + ": The "
		     + override
		     + " attribute can now not contain spaces", 5);
		result = result.substring(0, space);
	    }
	}
	return result;
    }

    public static final String defaultHosts
	(String server, boolean fail) {
	// With fail true both names are joined by a comma, e.g.
	// "time.main.example,time.backup.example"; otherwise only the main name is returned.
	return fail 
	    ? (server + ".main.example" 
	       + "," + server
	       + ".backup.example")
	    : (server + ".main.example");
    }

    // The listeners attached to the host's name resolution, each with the component it runs on.
    private final prirono.collect.util.HashMap resolverListeners = new prirono.collect.util.HashMap();

    /** The host resolves the names of its services itself. */
    public final HostResolver2 getResolver() {
        return this;
    }

    /**
     * Keyed by listener, so attaching the same listener again replaces its component.
     */
    public final synchronized void attach(SyncTSComponent component, ResolverListener listener) {
        resolverListeners.put(listener, component);
    }

    @Override
    public final long currentTimeMillis() {
        // Delegates to SystemClock4, not to TimeSource3.DEFAULT.
        return SystemClock4.currentMillis();
    }

    public abstract Object getProperty
	(String v);
    public abstract Object getProperty
	(String v,
	 Object dp);

    public abstract QualifiedName getVersion();

    public abstract XmlElement getConfig();

    public abstract SyncTSComponent getComponent();

    public abstract LoggableBase getTimeSource();

    public abstract String getId();

    public abstract Object setAttribute(String name, Object value);

    public abstract Object getAttribute(String name);

    public abstract ServiceHandle obtain(Connector3 connector);

    public abstract Hub getTimeServer();

    public abstract String getPlatform();

    public abstract String getVariant();

    public abstract boolean isBackground();

    public abstract String getUniqueId();

    public abstract SocketSystem getNetworkManager();

    public abstract Connector2 getSettings();
}
