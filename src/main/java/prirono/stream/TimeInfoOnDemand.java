package prirono.stream;

import prirono.util.ConfigParser;
import prirono.util.xml.XmlElement;

/**
 * <p>Time info object for on-demand streams.</p>
 * 
 * @see StreamPlayer#requestTimeInfo(prirono.osa2.listeners.TimeInfoListener)
 * 
 */
public final class TimeInfoOnDemand extends TimeInfo {
	/** start time of the current stream */
	public final long startTime;
	/** end time of the current stream */
	public final long endTime;
	/** Offset in promille */
	public final long promilleOffset;
	/** Skipped bytes in the stream */
	public final long skippedBytes;
	/** Media index of the current stream */
	public final long mediaIndex;
	/** Media size of the current stream */
	public final long mediaSize;
	/** File size of the stream */
	public final long fileSize;
	/** Byte offset in the stream */
	public final long byteOffset;
	/** Header size of the stream */
	public final long headerSize;
	/** Number of bytes written for the stream */
	public final long writtenBytes;
	
	/**
	 * isLive is always false here, and the current time comes from "currenttime". Each field is -1
	 * when its attribute is absent. For example, a missing endtime makes endTime - startTime
	 * negative, so test for -1 first.
	 */
	protected TimeInfoOnDemand(long clock, XmlElement xe){
		super(false, clock,ConfigParser.getLongOr(xe, "currenttime",-1));
		startTime=ConfigParser.getLongOr(xe, "starttime",-1);
		endTime=ConfigParser.getLongOr(xe, "endtime",-1);
		promilleOffset=ConfigParser.getLongOr(xe, "pm",-1);
		skippedBytes=ConfigParser.getLongOr(xe, "skippedbytes",-1);
		mediaIndex=ConfigParser.getLongOr(xe, "mediaindex",-1);
		mediaSize=ConfigParser.getLongOr(xe, "mediasize",-1);
		fileSize=ConfigParser.getLongOr(xe, "filesize",-1);
		byteOffset=ConfigParser.getLongOr(xe, "byteoffset",-1);
		headerSize=ConfigParser.getLongOr(xe, "headersize",-1);
		writtenBytes=ConfigParser.getLongOr(xe, "writtenbytes",-1);
	}
		
}
