package prirono;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import prirono.platform.Platform;
import prirono.util.AtomicFlag;
import prirono.util.CharArray;
import prirono.util.ConfigParser;
import prirono.util.FileUtils;
import prirono.util.IsoDateWriter;
import prirono.util.StringCodec;
import prirono.util.xml.XmlElement;

/**
   Write into a log file. Keep the files from getting too big and delete old ones
   beyond the rotation count.
 */
public final class LogFileSender extends Monitor implements LogSink
{
	/**
	 * Fixed when the class loads, so every file this process writes carries the same date part and
	 * rotated files differ only by index.
	 */
	private static final long startMillis = System.currentTimeMillis();
	/**
	   Appended after each entry.
	 */
	private static final String lineSeparator = System.getProperty("line.separator");
	private long lastFlush;
	private final Monitor lockObj = create(this);
	private final CharArray buffer = new CharArray(65536);
	
	/**
	 * True until close; once cleared, write and flush do nothing.
	 */
	private final AtomicFlag throttle = new AtomicFlag(true);

	/**
	   Post-processes each formatted entry; replaced by a string table when one is loaded.
	 */
	private Transformer formatter = Transformer.defaultInstance;

	/**
	   The file that we are currently writing, or null if none is open.
	 */
	private FileWriter writer = null;
	/**
	 * MIN_VALUE lets the first open pass the once-per-second check without overflowing.
	 */
	private long lastOpenMillis = Long.MIN_VALUE;
	/**
	   The amount of data that we have written to the current file.
	 */
	private int bytesWritten = 0;
	private int fileIndex = 0;
	
	/**
	   The session id that goes into the file name.
	 */
	private final long sessionId;
	private final String logName;
	
	private final ResultCallback messageFormat;
	
	private final boolean noDate;

	/**
	   The maximum size of the file before we rotate it. If this is not positive,
	   rotation will be disabled.
	 */
	private final long rotationSize;
	
	/**
	   How many old log files are kept.
	 */
	private final int rotationCount;

	/**
	   Entries above this level are not written.
	 */
	private final int maxLevel;
	
	/**
	   The difference between our system clock and the time source.
	 */
	private final long timeOffset;
	private boolean deobfuscated;
	private final String logDir;

	/**
	   Set up the log sender from its configuration. Output is flushed at most every 10 ms.
	 */
	public LogFileSender(final long psessionId, final String pbasename,
	 final ResultCallback sender, final TimeSource ts, final LogConfig lc, final XmlElement cfg)
	{
		sessionId = psessionId;
		logName = pbasename;
		messageFormat = sender;
		noDate = ConfigParser.getBoolOr(cfg,"nodate",false);
		// Default 512 MiB, which is 536870912.
		rotationSize = ConfigParser.getLongOr(cfg,"rotationsize",1024L*1024L*512);
		rotationCount = ConfigParser.getIntOr(cfg,"rotationcount",10);
		maxLevel = ConfigParser.getIntOr(cfg,"maxloglevel",100);
		// Taken once, so later changes in either clock are not reflected.
		timeOffset = System.currentTimeMillis()-ts.currentTime();
		// Without string support there is nothing to deobfuscate with.
		deobfuscated = !StringTable.checkStringSupport();
		// The configured log path wins, then the one from the log config, then the current directory.
		String dir = cfg.getAttributeOrDefault("logpath",null);
		if(dir==null && lc!=null)
			dir = lc.logPath;
		// A separator is appended in both cases, so logDir always ends with one.
		if(dir==null) dir = "."+File.separator;
		else dir += File.separator;
		logDir = dir;
		// And we try opening the file right here, if we can't, we find out the first
		// time we send a message.
		openFile(true);
	}

	@Override
	public void flush()
	{
		synchronized(lockObj)
		{
			if(!throttle.get() || writer==null) return;
			try { writer.flush(); }
			catch(IOException e)
			{
				Logger.logFull(e, "Flush failed", 138, "LogFileSnd");
				closeFile();
			}
		}
	}

	private boolean openFile(final boolean prune)
	{
		closeFile();
		final long now = System.currentTimeMillis();
		// Reopening is limited to once per second. Entries written while no file can be opened are
		// dropped.
		if(now<lastOpenMillis+1000) return false;
		lastOpenMillis = now;
		String basePart = "log_NORMAL_"+logName;
		// Old logs are pruned to rotationCount on every open, including each rotation.
		FileUtils.pruneLogsIn(new File(logDir),basePart,rotationCount);
		String datePart = "";
		if(!noDate) {
			datePart = new IsoDateWriter(startMillis).format("_yyyyMMdd_HHmmss_")+sessionId;
		}
		String idPart = "";
		// The name is log_NORMAL_ plus logName, the optional date and session part, then "_" and
		// the file index when rotation is on, then ".txt".
		if(rotationSize>0) idPart = datePart+"_"+StringCodec.format(fileIndex);
		else idPart = datePart;
		final String filePart = basePart+idPart+".txt";
		try
		{
			// Append mode is the opposite of prune.
			writer = new FileWriter(logDir+filePart, !prune);
			return true;
		}
		catch(final IOException ioe) {}
		if(prune)
		{
			new File(logDir).mkdirs();
			if(filePart!=null) {
				try {
					writer = new FileWriter(logDir+filePart, !prune);
					return true;
				}
				catch(final IOException ioe) {}
			}
			Logger.logLevel("Could not open file "+logDir+filePart+" for writing",
							15, "LogFileSnd");
		}
		return false;
	}
	@Override
	public void reload() { }

	@Override
	public void close()
	{
		// Only the first call shuts down.
		if(!throttle.getAndSet(false)) return;
		Logger.logLevel("Shutdown", 15, "LogFileSnd");
		synchronized(lockObj)
		{
			closeFile();
		}
	}

	public void loadStrings()
	{
		// Runs at most once, since the flag is set before loading, and a failed load is logged and
		// not retried.
		if(deobfuscated || "android-sdk-130417A@v313.strings".equals("unknown")) return;
		deobfuscated = true;
		try
		{
			formatter = new StringTable("android-sdk-130417A@v313.strings");
		}
		catch(final Exception e)
		{
			Logger.logLevel("No deobfuscation is done as we are missing the string file: "+e,
							15, "LogFileSnd");
		}
	}
	
	@Override
	public void write(final ByteSink entry)
	{
		// Don't write entries above the maximum level.
		if((entry.getLength()&127)>maxLevel) return;
		synchronized(lockObj)
		{
			if(!throttle.get()) return;
			boolean rotated = false;
			if(writer==null)
			{
				// No file open, try to open one.
				if(!openFile(false)) return;
				// A reopen with a non-zero index counts as a rotation. The platform is told after
				// the first entry is written to it.
				if(fileIndex!=0) rotated = true;
			}
			try
			{
				loadStrings();
				buffer.clear();
				messageFormat.onResult(formatter,buffer,entry,timeOffset);
				formatter.transform(buffer);
				// Nothing is written if the formatter left the buffer empty.
				if(buffer.length()==0) return;
				buffer.appendText(lineSeparator);
				buffer.writeTo(writer);
				// Flush at most every 10 ms, or if the clock went backwards.
				final long flushNow = System.currentTimeMillis();
				// The second check makes the clock going backwards force a flush instead of
				// postponing flushes until it catches up.
				if(lastFlush+10<=flushNow || flushNow<lastFlush)
				{
					writer.flush();
					lastFlush = System.currentTimeMillis();
				}

				// Counts the buffer length, including the line separator.
				bytesWritten += buffer.length();
				if(rotated) Platform.onLogRotated();

				// After the limit is passed, the file is closed and the next write opens the next
				// index.
				if(rotationSize>0 && bytesWritten>rotationSize)
				{
					++fileIndex;
					bytesWritten = 0;
					closeFile();
				}
			}
			catch(final IOException ioe)
			{
				Logger.logObject(ioe+": Send failed after "+bytesWritten,
					138,"LogFileSnd","LogFileSnd");
				// The next write tries to reopen, at most once per second.
				closeFile();
			}
		}
	}
	
	private void closeFile()
	{
		if(writer==null) return;
		try { writer.close(); } catch(final IOException ioe) {}
		writer = null;
	}
}
