package prirono;

import prirono.collect.util.CircularArrayList;
import prirono.collect.util.PooledLinkedList;
import prirono.platform.Platform;
import prirono.util.AtomicFlag;
import prirono.util.ByteArrayBuffer;
import prirono.util.ConfigParser;
import prirono.util.DateTimeValue;
import prirono.util.IntCounter;
import prirono.util.LongCounter;
import prirono.util.StringCodec;
import prirono.util.CharsetUtil;
import prirono.util.ByteSequence;
import prirono.util.xml.AttributeHolder;
import prirono.util.xml.XmlElement;

/**
 * Background thread that batches log events and posts them over HTTP. Lower importance numbers are
 * more important; the value is the low 7 bits of getLength.
 */
public abstract class HttpLogSender extends OctoThread2 implements LogSink
{
	// Settings for this log-sender
	protected ClientInfo clientInfo;	protected ConnectionState settings;
	
	// Number of tags that we have sent
	protected final IntCounter sentCounter = new IntCounter();

	/**
	 * Guards pendingEntries and entryBatch; every shown access to either takes this lock.
	 */
	protected final Monitor entryLock = Monitor.createNamed(this, "entries");

	
	// Events that have not yet been sent
	protected final PooledLinkedList pendingEntries = new PooledLinkedList();

	
	// Less important events held back until an important one arrives
	protected final CircularArrayList entryBatch = new CircularArrayList(400);
	
	/**
	 * Set to 50 by an important event; each write decrements it, and while it is positive events
	 * skip the hold-back batch.
	 */
	protected int burstRemaining = 0;

	
	// Number of tags that we have received
	protected final IntCounter receivedCounter = new IntCounter();
	
	// Set once an important event has been queued
	protected final AtomicFlag sendGate = new AtomicFlag(false);

	// Counts events arriving while the queue is full; reset whenever an entry is queued or taken
	private final LongCounter sendTimer = new LongCounter(0L);

	// Have we estimated OctoTime?
	private boolean offsetEstimated = false;	
	
	protected final PooledLinkedList overflowEntries = new PooledLinkedList();
	
	
	// Time used in sending
	protected final TimeSource clock;

	///////////////////////////////////////////////////////////////////////////////////

	
	protected final HttpRequestHeader buildRequest(ByteArrayBuffer buffer)
	{
		// Every request carries the sent and received counters, so the server can compare them
		// with its own.
		HttpRequestHeader request = new HttpRequestHeader();
		request.setMethod("POST");
		request.setContentType("application/x-octolog");
		request.setHeaderValue(HeaderNames.TYPE, clientInfo.type);
		request.setHeaderValue(HeaderNames.VERSION, clientInfo.version);
		request.setHeaderValue(HeaderName.USER_AGENT, "Prirono/4.0");
		request.setHeaderValue(HeaderNames.PLATFORM, Platform.get().getName()+"/"+Platform.get().getVersion());
		String octoUsr = (String) settings.owner.getProperty("serviceuser");
		if (octoUsr != null && octoUsr.length() != 0)
			request.setHeaderValue(HeaderNames.SERVICE_USER, octoUsr);	// Prirono service user
		request.setHeaderValue(HeaderNames.PROTOCOL_VERSION, "1");

		request.setHeaderValue(HeaderNames.CLIENT, clientInfo.clientId);
		
		// The time headers are added only once Logger.getTime() is nonzero.
		long startupTime = Logger.getTime();
		if (startupTime != 0)
		{
			// We have obtained octotime, so include that
			request.setHeader(HeaderNames.TIME_KNOWN, 1L);
			request.setHeader(HeaderNames.START_TIME, startupTime);
			request.setHeader(HeaderNames.CLIENT_HASH, clientInfo.clientId.hashCode());
		}
	
		String describe = Logger.describe();
		if (describe != null)
		{
			request.setHeaderValue(HeaderNames.DESCRIPTION, describe);
		}
	
		String sessionId = getSessionId();
		if (sessionId != null)
			request.setHeaderValue(HeaderNames.SESSION_ID, sessionId);
		
		// A null buffer gives a request with no body and no BODY_HASH header.
		if (buffer != null)
		{
			request.setBody((ByteSequence)buffer.asSource());
			request.setHeader(HeaderNames.BODY_HASH, buffer.hashCode());
		}
		
		// We transmit the number of sent and received log tags
		request.setHeaderValue(HeaderNames.RECEIVED_COUNT, String.valueOf(receivedCounter.get()));
		request.setHeaderValue(HeaderNames.SENT_COUNT, String.valueOf(sentCounter.get()));
		
		// We pass the system date to estimate OctoTime
		request.setDate(SystemClock4.wallClockMillis());
	
		String dens = (String) settings.owner.getProperty("update2");
		if (dens != null)
			request.setHeaderValue(HeaderNames.UPDATE2, StringCodec.toBase64(StringCodec.encode(dens)));
		
		return request;
	}

	
	/**
	 * Keeps settings.lastTime as the offset of OctoTime from local time. offsetEstimated is set at
	 * most once; later calls only log.
	 */
	protected final void syncServerTime(Url tcp, DateTimeValue dateHeader, long now, boolean oc)
	{
		if (dateHeader == null)
		{
			Logger.logLevel("No date in response from " + tcp, 10, "HttpSnd2Bs");

			// Estimate OctoTime from the system clock if we have no estimate available
			if (!offsetEstimated && !oc)
				Logger.logLevel("We have no estimate for OctoTime, so assume current offset is ok: " + settings.lastTime, 10, "HttpSnd2Bs");
			else
			{
				if (!offsetEstimated)
				{
					offsetEstimated = true;
					settings.lastTime = clock.currentTime() - TimeSource.primary.currentTime();
				}
			}
		}
		else
		{
			// Example: server date 10,000 ms against now 9,500 ms gives an offset of 500, meaning
			// local time is 500 ms behind.
			long offset = dateHeader.millis - now;
			if (!offsetEstimated && !oc)
			{
				// We do not yet have an estimate of OctoTime, but we will now have one from server
				Logger.logLevel("Server " + tcp + "'s date is " + dateHeader + ".\nWe do not have OctoTime but local time is " + QuantityFormat.format(offset, 32) + " behind server; using server's time as OctoTime", 20, "HttpSnd2Bs");
				settings.lastTime = offset;
			}
			else
			{
				Logger.logLevel("Server " + tcp + "'s date is " + dateHeader + ".\nOur OctoTime is " + QuantityFormat.format(offset, 32) + " behind server.", 20, "HttpSnd2Bs");
				if (!offsetEstimated)
				{
					// We have now obtained our first *estimate* of OctoTime
					offsetEstimated = true;
					settings.lastTime = clock.currentTime() - TimeSource.primary.currentTime();					
				}
			}
		}
	}

	
	/**
	 * LOG_LAST tells us the importance threshold the server expects next. A change flushes
	 * everything through write again under the new threshold.
	 */
	protected final void processResponse(HttpMessage response)
	{
		// We save the next expected tag from the server
		String loglast = response.getHeader(HeaderNames.LOG_LAST);
		
		if (loglast != null)
		{
			// An unparseable value is treated as 100.
			int next = ConfigParser.parseIntOr(loglast, 100);

			synchronized (entryLock)
			{
				int sent = settings.pending.getAndSet(next);

				if (sent != next)
				{
					// Re-queue all unsent events behind a protocol error entry
					Object[] pending = pendingEntries.keys();
					pendingEntries.clear();
					Object[] batched = entryBatch.keys();
					entryBatch.clear();
					
					// The marker goes first, then held-back events, then pending ones, so older
					// events keep their order. write re-enters entryLock, which Java monitors
					// allow.
					write(new ProtocolError(clock, 8, loglast));

					for (int k = 0 ; k < batched.length ; k++)
						write((ByteSink) batched[k]);

					for (int k = 0 ; k < pending.length ; k++)
						write((ByteSink) pending[k]);
				}
			}
			
			if (next == 0)
				settings.paused = false;
		}
	}

	/**
	 * The "servers" list is comma separated. Entries that do not parse are logged and skipped. If
	 * none parse, the defaults from LogFormat are used.
	 */
	protected final void loadServers(XmlElement config, HostResolver2 resolver)
	{
		settings.attempts = ConfigParser.getIntOr(config, "delayfirstlog", settings.attempts);
		
		// The configurable primary and secondary src/log servers
		String outc = ConfigParser.getStringOr(config, "servers", (String)null);
		Url[] outl = null;
		if (outc != null)
		{
			CircularArrayList arrayList = new CircularArrayList();
			String[] parts = CharsetUtil.split(outc, ',', false);
			for (int k = 0 ; k < parts.length ; k++)
			{
				Url uri = ConfigParser.parseUrlOr(parts[k], (Url)null);
				if (uri != null)
					arrayList.add(uri);
				else
					Logger.logLevel("Parse error on url " + parts[k], 10 | 128, "HttpSnd2Bs");
			}
			
			if (arrayList.size() != 0)
			{
				outl = new Url[arrayList.size()];
				arrayList.keys(outl);
			}
			else
				Logger.logLevel("Did not find any parseable servers, using defaults", 5, "HttpSnd2Bs");
		}
		
		// Fall back to the default servers
		{
			Url[] outv = outl != null ? outl :  LogFormat.getLogServers(resolver);
			settings.outgoing = outv;
		}
	}

	
	/**
	 * Queues one event. It may flush twice when the size threshold is passed and the event is also
	 * important.
	 */
	protected final void enqueue(ByteSink event)
	{
		int imp = event.getLength() & 0x7f;
		int size;
		synchronized (entryLock)
		{
			// The queue is full
			if (pendingEntries.size() > 5000)
			{
				// More than 5000 entries counts as full. queueWhenFull runs with entryLock still
				// held.
				queueWhenFull(event);
				return;
			}
			
			if (imp <= 5)
			{
				sendGate.getAndSet(true);
				burstRemaining = 50;
			}
			
			pendingEntries.add(event);
			size = pendingEntries.size();
			sendTimer.getAndSet(0L);
			// Keeps the most important (lowest) importance seen, which shouldSend compares against
			// 20.
			settings.priority = Math.min(settings.priority, imp);
		}

		// Flush when the queue exceeds its threshold
		if (size > settings.queue.get())
			flush();
		
		// Important events are flushed at once
		if (imp <= 5)
			flush();
	}

	
	/**
	 * Events less important than settings.pending are held in entryBatch. Important events and
	 * auto events first release the batch in arrival order.
	 */
	@Override
	public final void write(ByteSink event)
	{
		int imp = event.getLength() & 0x7f;
		// Bit 0x2000 marks an event that is never held back.
		int auto = ((event.getLength() & 0x2000) == 8192) ? 1 : 0;
		
		synchronized (entryLock)
		{
			if (burstRemaining > 0)
				burstRemaining--;
			
			// Hold back unimportant events unless a burst is in progress
			if (burstRemaining == 0 && imp > settings.pending.get() && auto == 0)
			{
				// The batch keeps at most 400 events, dropping the oldest; 401 arrivals leave the
				// newest 400.
				if (entryBatch.size() >= 400)
					entryBatch.removeFirst();
				
				entryBatch.addLast(event);
				return;
			}
			else if (imp <= 5 || auto != 0)
			{
				for (int i = 0 ; i < entryBatch.size() ; i++)
					enqueue((ByteSink) entryBatch.get(i));
				
				entryBatch.clear();
			}
		}
		
		enqueue(event);
	}

	
	/**
	 * Writes the client header, then up to max events, and returns how many events were taken. A
	 * queue that empties early returns a smaller count.
	 */
	protected final int drain(int max, ByteArrayBuffer callback, int number)
	{
		// Obtain tags to put in this request
		clientInfo.setCount(number);
		clientInfo.write(callback, settings.lastTime);
		
		if (settings.ready)
		{
			settings.ready = false;
			new RecordEntry(settings.owner).write(callback, 0L);
		}
		
		// Limit the size of the content sent in a single go; the first event is always taken
		int n;
		// Stops once the body passes 128 KiB (131,072 bytes). The first event is taken even if the
		// header alone is larger.
		for (n = 0 ; n < max && (n == 0 || callback.size() <= 128 * 1024) ; n++)
		{
			ByteSink event;
			
			synchronized (entryLock)
			{
				if (pendingEntries.isEmpty())
					return n;
				
				event = (ByteSink) pendingEntries.removeFirst();
				sendTimer.getAndSet(0L);
			}
			
			event.write(callback, settings.lastTime);
		}
		
		return n;
	}

	/**
	 * @param name The name of the thread
	 */
	public HttpLogSender(String name, TimeSource clock)
	{
		super(name);
		this.clock = clock;
	}

	///////////////////////////////////////////////////////////////////////////////////


	
	private void queueWhenFull(ByteSink event)
	{
		// Counts consecutive overflows. Markers are added only on the first, when the count is 1.
		long sentMeanwhile = sendTimer.addAndGet(1L);
		
		if (sentMeanwhile == 1 && sendGate.get())
		{
			// First overflow while sending is enabled: add a marker entry
			ProtocolError dackEntry = new ProtocolError(clock, 2);
			pendingEntries.add(dackEntry);
			onSendReady();
		}
					
		// With sendGate open, an overflowing event is not queued at all.
		if (!sendGate.get() && (event.getLength() & 0x7f) <= 5)
		{
			// Important event: queue it anyway and open sendGate
			pendingEntries.add(event);
			ProtocolError dackEntry = new ProtocolError(clock, 2);
			pendingEntries.add(dackEntry);
			
			sendGate.getAndSet(true);
			burstRemaining = 50;
		}
		else if (!sendGate.get())
		{
			// Drop the oldest event to make room
			pendingEntries.removeFirst();
			// The oldest event makes room, so the queue size stays the same.
			pendingEntries.add(event);
			
			if (sentMeanwhile == 1)
			{
				ProtocolError dackEntry = new ProtocolError(clock, 1);
				pendingEntries.add(dackEntry);
			}
		}
	}
	
	protected abstract void onSendReady();
	
	protected abstract String getSessionId();


	/**
	 * Test whether the queued events should be sent now
	 */
	protected final boolean shouldSend(int pendingSize)
	{
		// newest is the time since the last send, from settings.timer.
		long now = clock.currentTime();
		long sentTS = settings.timer.get();
		long newest = now - sentTS;
		
		// During the first settings.attempts ms nothing is sent, unless an important event has
		// opened sendGate.
		if (now - settings.startTime < settings.attempts && !sendGate.get())
			// We have just started up - so no need to flood the logservers
			return false;
		
		// getAndSet makes this switch happen once: after 30 s the threshold becomes 750 entries
		// and the interval 60,000 ms.
		if (now - settings.startTime > 30000L && !settings.intervalExtended.getAndSet(true))
		{
			Logger.logTagged("Log changing to longer send interval", (String) null, 20, "HttpSnd2Bs");
			settings.queue.getAndSet(750);
			settings.history.getAndSet(60000);
		}
		
		// Are we ready to flush?
		boolean withRetries = pendingSize >= settings.queue.get();
		
		if (pendingSize != 0 && settings.priority < 20)
		{
			// Events waiting longer than the configured interval must be sent
			withRetries |= newest > settings.history.get();
		}
		
		// One hour is 3,600,000 ms. An empty queue gets a keep-alive entry so the request has
		// content.
		if (newest > 60 * 60 * 1000)
		{
			// Nothing has been sent for more than an hour
			
			if (pendingSize == 0)
			{
				ByteSink dummy = new ProtocolError(clock, 0, "");
				
				if (settings.pending.get() >= dummy.getLength() || Logger.getTime() != 0)
					write(dummy);
			}
			withRetries = true;
		}
		
		if (settings.paused || settings.closing)
		{
			// If the log is paused or stopping, we send regardless
			settings.paused = false;
			withRetries = true;
		}
		
		return withRetries;
	}

	///////////////////////////////////////////////////////////////////////////////////

	
	protected final ByteArrayBuffer buildPayload()
	{
		// Builds a body holding only the client header with a count of 0, plus a marker when
		// connected to a primary. It is packed with type byte 1.
		ByteArrayBuffer callback = new ByteArrayBuffer(1024);
		clientInfo.setCount(0L);
		clientInfo.write(callback, settings.lastTime);

		if (settings.primary != null && settings.connected)
			new ProtocolError(clock, 3).write(callback, settings.lastTime);

		// Create the body
		ByteArrayBuffer body = new ByteArrayBuffer(callback.size());
		PacketPacker.pack(body, callback, (byte) 1);
		
		return body;
	}

	protected final void setSession(long streamId, String userId, String countryCode, String configUrl)
	{
		this.clientInfo = new ClientInfo(streamId, userId, countryCode, configUrl);
	}

	protected final CircularArrayList buildOrderedBatch()
	{
		// indexOf returns above 0 only when the primary is present but not first. The displaced
		// first entry takes the primary's old slot.
		CircularArrayList batch = new CircularArrayList(settings.relays, true);
	
		batch.normalizeRange();
	
		// Move the primary to the front when we are connected to it
		int primary = batch.indexOf(settings.primary);
	
		if (primary > 0 && settings.connected)
		{
			batch.replaceAt(primary, batch.get(0));
			batch.replaceAt(0, settings.primary);
		}
		
		return batch;
	}

}
