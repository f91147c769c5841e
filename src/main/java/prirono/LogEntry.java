/*
 * A log record captured at construction and serialized into a ByteArrayBuffer as type 3 with a
 * length prefix. Null texts become "" and a null payload becomes "(null)". A Throwable payload
 * also becomes the cause, and getTrace prefers overrideMessage before any stack trace.
 */
package prirono;

import prirono.util.ByteArrayBuffer;

public final class LogEntry
implements ByteSink
{
																	  public 	 final String			   detail, logger,
																		category, source, location;
																	  public  	 final Object					   payload;
																	  public 	 Throwable					   cause=null;
																	  public 	 final long					   time;
																	  public 	 String								   overrideMessage=null;
																	  private 	 final boolean					   relative;
																	  private 	 final long					   baseTime;
																	  public 	 final int					   level;

	/** Converts null to "" */
	private static String orEmpty(String msg) { return msg!=null?msg:""; }

	@Override
	public int write(ByteArrayBuffer sink, long packetSize)
	{
		// The header is the type short followed by an int placeholder. pos adds up the byte counts
		// returned by each write, so it includes the header itself.
		int pos = sink.writeShort(getType())+0+sink.writeInt(0);
		// Position of the length field, patched once the entry is written
		int lengthAt = sink.size()-4;
		pos+=sink.writeLong(time);
		pos+=sink.writeInt(level); pos+=sink.writeLong(resolveTime(packetSize));
		pos+=sink.writeString(location); pos+=sink.writeString(source); pos+=sink.writeString(category); pos+=sink.writeString(payload.toString()); pos+=sink.writeString(detail); pos+=sink.writeString(getTrace());
		sink.writeIntAt(lengthAt,pos);
		return pos;
	}

	@Override
	public String toString() { return "Entry="+time+","+LogFormat.levelName(this.level)+","+source+","+category+","+location+","+detail+","+payload+"\n"+getTrace(); }

	@Override
	public short getType() { return 3; }

	@Override
	public int getLength() { return level; }

	/**
	 * When the time source was ready, the captured time is used as it is. Otherwise packetSize is
	 * added as an offset: baseTime 1000 with packetSize 250 gives 1250.
	 */
	public long resolveTime(long packetSize) { return relative?baseTime:baseTime+packetSize; }

	/**
	 * Parameters map by position: globalSeq goes to time, timestamp to location, props to detail,
	 * subclass to level and definingClass to logger. The clock reading is kept separately as
	 * baseTime.
	 */
	public LogEntry(TimeSource timeSource, long globalSeq, String symbolicName, String categoryName, Object payload, String timestamp, String props, int subclass, String definingClass)
	{
		this.baseTime=timeSource.currentTime();
		this.relative=timeSource.isReady();
		this.time=globalSeq;
		this.source=orEmpty(symbolicName);
		this.category=orEmpty(categoryName);
		this.payload=payload==null?"(null)":payload;
		this.location=orEmpty(timestamp);
		this.detail=orEmpty(props);
		this.level=subclass;
		this.logger=definingClass;
		if (payload instanceof Throwable) cause=(Throwable)payload;
	}

	/** Returns the override message if set, else the stack trace of the payload or cause, else "" */
	public String getTrace()
	{
		String exceptionStr;
		if (overrideMessage!=null) exceptionStr=overrideMessage;
		else if (payload instanceof Throwable) exceptionStr=SystemClock4.stackTraceOf((Throwable)payload);
		else if (cause!=null) exceptionStr=SystemClock4.stackTraceOf(cause);
		else exceptionStr="";
		return exceptionStr;
	}
}
