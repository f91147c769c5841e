/*
 * Live time info whose fields are read from an XML element; any value getLongOr cannot supply,
 * current included, falls back to -1, and isLive is always true.
 */
package prirono.stream;

import prirono.util.ConfigParser;
import prirono.util.xml.XmlElement;

/**
 * <p>Time info object for live streams.</p>
 * 
 */
public final class TimeInfoLive extends TimeInfo {
	public final long lastFrame;
	public final long maxLive;
	public final long currentdownloaded;
	protected TimeInfoLive(long clock,XmlElement xe){
		super(true, clock,ConfigParser.getLongOr(xe, "current",-1));
		lastFrame=ConfigParser.getLongOr(xe,"lastframe",-1);
		maxLive=ConfigParser.getLongOr(xe,"maxlive",-1);
		currentdownloaded=ConfigParser.getLongOr(xe,"currentdownloaded",-1);
	}
}
