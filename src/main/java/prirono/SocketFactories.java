package prirono;

import prirono.jvm.Diagnostics;
import prirono.platform.Platform;
import prirono.util.ConfigParser;
import prirono.util.xml.XmlElement;

/**
   Creates TCP and UDP socket factories, either Java or platform ones. If the
   preferred kind is not available, the other kind is used.
 */
public final class SocketFactories
{
	/**
	   Gateway for creating TCP sockets.
	 */
	static public StreamFactory createTcp(final XmlElement wcs)
	{
		// If the fallback factory is also null, null is returned.
		StreamFactory s;
		if(useJavaSockets(wcs))
		{
			s = Diagnostics.createSink();
			if(s==null) {
				Logger.logLevel("We want to use Java TCP sockets but they are not available",
								15, "Factory");
				s = Platform.get().getStreamFactory(wcs);
			}
		}
		else
		{
			s = Platform.get().getStreamFactory(wcs);
			if(s==null) {
				Logger.logLevel("We want to use platform TCP sockets but they are not available",
								15, "Factory");
				s = Diagnostics.createSink();
			}
		}
		Logger.logLevel("TCP factory is "+s,15,"Factory");
		return s;
	}

	/**
	 * Same choice and fallback as createTcp, with the id passed to whichever creator is used.
	 */
	public static ConnectionFactory createUdp(XmlElement e, int id) {
		ConnectionFactory cf=null;
		if(useJavaSockets(e))
		{
			cf = Diagnostics.createBuffer(e,id);
			if(cf==null) {
				Logger.logLevel("We want to use Java UDP sockets but they are not available",
								15, "Factory");
				cf = Platform.get().openConnection(e,id);
			}
		}
		else
		{
			cf = Platform.get().openConnection(e,id);
			if(cf==null) {
				Logger.logLevel("We want to use platform UDP sockets but they are not available",
								15, "Factory");
				cf = Diagnostics.createBuffer(e,id);
			}
		}
		Logger.logLevel("UDP factory is "+cf,15,"Factory");
		return cf;
	}

	/**
	 * One choice shared by TCP and UDP: the first element passed in fixes it, and later elements
	 * are ignored.
	 */
	private static boolean configLoaded = false, useJavaSockets;
	// The platform default, overridable by the UseJavaSockets attribute; decided once.
	private static boolean useJavaSockets(XmlElement ae)
	{
		if(configLoaded) return useJavaSockets;
		// By default Java sockets are used only when the platform reports no native sockets.
		useJavaSockets = !Platform.hasSockets();
		if(ae.hasAttribute("UseJavaSockets")) {
			useJavaSockets = ConfigParser.getBoolOr(ae,"UseJavaSockets",useJavaSockets);
			Logger.logLevel("Config says UseJavaSockets="+useJavaSockets,15,"Factory");
		}
		// Set only after useJavaSockets has its final value, so later calls return it unchanged.
		configLoaded = true;
		return useJavaSockets;
	}
}
