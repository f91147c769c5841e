/*
 * Sends buffered log entries to HTTP log servers. execute first calls findServer, which resolves
 * the configured outgoing addresses and probes each candidate with a zero-length request. It keeps
 * as settings.primary the first candidate that answers 200 and looks like a prirono server, and it
 * follows 302 redirects by inserting the resolved targets into the candidate list. The main loop
 * then waits on entryLock; when shouldSend agrees, sendEntries drains pending entries into packed
 * batches, and sendBatch posts each batch to the primary, falling back to findServer on responses
 * that call for a server switch. Network calls run on a SyncTSComponent while the calling thread
 * uses an IdleLatch, and close, flush and reload steer the loop through shared settings flags.
 */
package prirono;

import prirono.collect.util.CircularArrayList;
import prirono.syncexec2.Status;
import prirono.syncexec2.SyncTSComponent;
import prirono.platform.Platform;
import prirono.util.AtomicFlag;
import prirono.util.ByteArrayBuffer;
import prirono.util.ByteOrderUtil;
import prirono.util.ByteSequence;
import prirono.util.CharsetUtil;
import prirono.util.IdleLatch;
import prirono.util.ConfigParser;
import prirono.util.IntCounter;
import prirono.util.LinearSequence;
import prirono.util.Backoff;
import prirono.util.xml.XmlElement;

final public class HttpLogSender2 extends HttpLogSender {

    /**
     * Shared across instances, it numbers the names of the components this class creates for
     * itself.
     */
    private static final IntCounter senderIds = new IntCounter();
    private Endpoint2 sourceFactory;
    /**
     * Cleared by close and finish. The send loop, sendBatch and sleepUpTo read it to stop.
     */
    private final AtomicFlag running = new AtomicFlag(true);
    /**
     * sleepUpTo waits on this monitor, and onSendReady signals it so that backoff sleeps end
     * early.
     */
    private final Monitor connectWaiter = Monitor.createNamed(this, "connect waiter");
    /**
     * Reused for every drained batch and reset before each drain, so it only ever holds the
     * current batch.
     */
    private final ByteArrayBuffer logBuffer = new ByteArrayBuffer(1024);
    private final SyncTSComponent component;
    /**
     * True only when the constructor created the component, so finish shuts down only a component
     * this sender owns.
     */
    private final boolean ownsComponent;

    /**
     * Returns true once a server answers 200 and looks like an prirono server. Returns false
     * when stopped, and on a slow environment only after one extra pass.
     */
    private boolean findServer() {
        // One backoff sequence serves both the server-list retries and the DNS retries, so the
        // delays keep growing across both loops.
        Backoff retry = new LinearSequence(100, 2D, 5000D, 900000D);
        boolean flag = false;
        // The payload is built once and reused for every probe request.
        ByteArrayBuffer data = buildPayload();

        while (true) {
            Url[] resolved = resolveServers(settings.outgoing);
            // A failed or empty lookup keeps the previous relays, so servers known from an earlier
            // lookup survive a DNS failure.
            if (resolved != null && resolved.length != 0)
                settings.relays = resolved;
            // With no relays at all, control falls through to the DNS retry sleep further down.
            if (settings.relays.length != 0) {
                CircularArrayList cal = buildOrderedBatch();
                // The server list is retried without a new lookup until sleeping is interrupted
                while (true) {
                    // cal.size() is read on every pass because a redirect can grow the list during
                    // the loop.
                    for (int j = 0; j < cal.size(); j++) {
                        Url n = (Url) cal.get(j);
                        Logger.logText((new StringBuilder()).append("Attempting to use the new logserver: ").append(n).toString(), 20, "HttpLogSn2");
                        HttpRequestHeader reqHeader1 = buildRequest(data);
                        reqHeader1.setHeaderValue(HeaderName.CONTENT_LENGTH, "0");
                        HttpResponseHeader reqHeader = requestLog(n, reqHeader1);
                        // requestLog has already logged the failure, so a null response just moves
                        // on to the next candidate.
                        if (reqHeader == null)
                            continue;
                        // Time and readiness are sampled right after the response arrives, so
                        // syncServerTime compares the server's Date header with that moment.
                        long now = clock.currentTime();
                        boolean active = clock.isReady();
                        // Only 200 and 302 go further; every other status moves on to the next
                        // candidate.
                        if (reqHeader.getStatusCode() != 200 && reqHeader.getStatusCode() != 302) {
                            Logger.logText((new StringBuilder()).append("Server ").append(n).append(" responded with code ").append(reqHeader.getStatusCode()).toString(), 20, "HttpLogSn2");
                            continue;
                        }
                        if (!LogFormat.isPrironoResponse(reqHeader)) {
                            Logger.logKeyed((new StringBuilder()).append(n).append(" is not prirono's:\n[").append(reqHeader).append("]").toString(), 10, "HttpLogSn2", "notoctoshapes");
                            continue;
                        }
                        if (reqHeader.getStatusCode() == 302) {
                            Url redirect = ConfigParser.parseUrlOr(reqHeader.getHeader(HeaderName.LOCATION), (Url) null);
                            if (redirect == null) {
                                Logger.logLevel((new StringBuilder()).append("Logserver ").append(n).append(" gave strange redirect response ").append(reqHeader).toString(), 5, "HttpLogSn2");
                                continue;
                            }
                            Url redirects[] = resolveServers(new Url[] {
                                    redirect
                            });
                            // Redirect targets go directly after the current entry, so they are
                            // tried next in this pass. Targets already in the list are skipped, so
                            // repeated redirects to the same server do not grow it.
                            if (redirects != null)
                                for (int k = 0; k < redirects.length; k++)
                                    if (!cal.containsKey(redirects[k]))
                                        cal.insert(j + 1, redirects[k]);

                            continue;
                        }
                        // Only a 200 response from a prirono server reaches this point.
                        syncServerTime(n, reqHeader.getDate(), now, active);
                        String host = reqHeader.getHeader(HeaderName.HOST);
                        // A Host header that fails to parse is logged and ignored, and the server
                        // is still accepted.
                        if (host != null)
                            try {
                                clientInfo.setAddress(EndPoint.parse(host));
                            } catch (Exception e) {
                                Logger.logFull(e, "Log Server responded with bad octoipp. Ignored.", 12, "HttpLogSn2");
                            }
                        processResponse(reqHeader);
                        sentCounter.increment();
                        // Accepting a server clears connected until a batch succeeds, and clears
                        // closing so that any pending renew request is finished.
                        settings.primary = n;
                        settings.connected = false;
                        settings.closing = false;
                        settings.lastSeen = clock.currentTime();
                        settings.ready = true;
                        return true;
                    }

                    // After a full pass finds no usable server, the next backoff delay is used.
                    long mx = retry.next();
                    Logger.logLevel((new StringBuilder()).append("Tried all log servers. Sleeps max ").append(mx).append(" ms before retrying finding a NORMAL server").toString(), 12, "HttpLogSn2");
                    // sleepUpTo returns false only when the sender has stopped. While profiling,
                    // one extra pass is allowed before giving up, and flag records that it has
                    // been used in either loop.
                    if (!sleepUpTo(mx)) {
                        if (!flag && Platform.get().isProfiling()) {
                            flag = true;
                            continue;
                        }
                        return false;
                    }
                }
            }
            // This is reached only when no relay is known, so it waits and then repeats the DNS
            // lookup.
            long maxtime = retry.next();
            Logger.logLevel((new StringBuilder()).append("Sleeps max ").append(maxtime).append(" ms before retrying dns lookup log servers:").append(CharsetUtil.toText(settings.outgoing)).toString(), 20, "HttpLogSn2");
            if (sleepUpTo(maxtime))
                continue;
            if (flag || !Platform.get().isProfiling())
                return false;
            flag = true;
        }
    }

    /**
     * Sends up to max entries in batches and renews the server first when a reload asked for it.
     * It stops early when nothing more drains, a renew fails or sendBatch returns null.
     */
    private void sendEntries(int max) {
        int i = 0;
        Logger.logLevel((new StringBuilder()).append("Going to send ").append(max).append(" entries. Local time: ").append(System.currentTimeMillis()).toString(), 20, "HttpLogSn2");

        while (i < max) {
            if (settings.closing) {
                Logger.logLevel("Asked to renew the logserver", 20, "HttpLogSn2");
                if (!findServer())
                    break;
            }
            ByteArrayBuffer byte_array_buffer = new ByteArrayBuffer(1024);
            logBuffer.reset();
            // drain fills logBuffer with at most the entries still allowed and returns how many it
            // took, so i never passes max.
            int j = drain(max - i, logBuffer, sentCounter.get());
            // A count of zero means the queue is empty, which ends the loop even if fewer than max
            // entries were sent.
            if (j == 0) {
                break;
            }
            i += j;
            // Each batch is packed with type byte 1 into a fresh buffer, separate from the reused
            // logBuffer.
            PacketPacker.pack(byte_array_buffer, logBuffer, (byte) 1);
            // A batch larger than 4194304 bytes is only logged and is still sent.
            if (byte_array_buffer.size() > 4194304) {
                Logger.logLevel((new StringBuilder()).append("Too large log to send ").append(byte_array_buffer.size()).toString(), 12, "HttpLogSn2");
            }
            ByteSequence bs = sendBatch(byte_array_buffer);
            if (bs == null)
                break;
            // A batch that is sent marks the connection as live and marks the timer with the
            // current clock time.
            settings.connected = true;
            settings.timer.mark(clock.currentTime());
            // Queued overflow entries are discarded
            while (!overflowEntries.isEmpty()) {
                ByteSink entry = (ByteSink) overflowEntries.removeFirst();
            }
        }

    }

    /**
     * Stops the sender and, only when this instance created the component, asks that component to
     * shut down.
     */
    private void finish() {
        running.getAndSet(false);
        if (ownsComponent)
            component.requestShutdown();
    }

    /**
     * Waits on connectWaiter for a random time whose bound is max, plus 10 ms. It returns true if
     * it waited and false when the sender is no longer running.
     */
    private boolean sleepUpTo(long maxtime) {
        boolean waited = false;
        // A negative delay is clamped to 0 before it is used as the random bound.
        int max = Math.max(0, (int) maxtime);
        synchronized (connectWaiter) {
            // running is checked while holding the connectWaiter lock, which is the same lock
            // onSendReady holds when it signals.
            if (running.get()) {
                connectWaiter.timedWait(ByteOrderUtil.RANDOM.nextInt(max) + 10);
                waited = true;
            }
            return waited;
        }
    }

    @Override
    public void execute() {
        // With no configured servers, the source factory gets a no-op listener and the sender
        // stops at once.
        if (settings.outgoing == null || settings.outgoing.length == 0) {
            Logger.logLevel("No logservers setup in http log sender", 5, "HttpLogSn2");
            sourceFactory.addListener(new NoopListener());
            finish();
        } else {
            // The global logger level is set to 12 before the server search starts.
            Logger.setLevel(12);
            if (findServer()) {
                Logger.logLevel((new StringBuilder()).append("A NORMAL logserver is found: ").append(settings.primary.getHost()).append(". Entrering sending loop.").toString(), 12, "HttpLogSn2");
                // Each pass waits on entryLock for the history interval, capped at 3600000 ms, and
                // then either renews the server or sends when shouldSend allows it.
                do {
                    if (!running.get())
                        break;
                    int i = -1;
                    synchronized (entryLock) {
                        // A pause set by flush or reload skips the wait, so pending entries are
                        // handled right away.
                        if (!settings.paused)
                            entryLock.timedWait(Math.min(3600000, settings.history.get()));
                        i = pendingEntries.size();
                    }
                    // The result of findServer is ignored here. closing stays set if it failed, so
                    // the next pass tries again.
                    if (settings.closing) {
                        Logger.logLevel("Asked to renew the logserver", 20, "HttpLogSn2");
                        findServer();
                    } else {
                        if (!shouldSend(i))
                            continue;
                        // The count is read again under the lock because entries may have arrived
                        // after the shouldSend check.
                        synchronized (entryLock) {
                            i = pendingEntries.size();
                            settings.priority = 101;
                        }
                        sendEntries(i);
                    }
                } while (true);
                // After the loop ends, the remaining entries are sent in one last pass before
                // finish.
                Logger.logLevel("Sending last batch of logs for NORMAL", 15, "HttpLogSn2");
                int j;
                synchronized (entryLock) {
                    j = pendingEntries.size();
                }
                sendEntries(j);
                finish();
            } else {
                Logger.logLevel((new StringBuilder()).append("HttpSender NORMAL is shutdown before finding any logservers (no logs sent at all): ").append(CharsetUtil.toText(settings.outgoing)).append("\nLogs received :").append(pendingEntries.size()).toString(), 10, "HttpLogSn2");
                finish();
            }
        }
    }

    /**
     * Retries the current primary until it returns 200 with an prirono response. Returns that
     * body, or null if no server can be found or the sender stopped.
     */
    private ByteSequence sendBatch(ByteArrayBuffer data) {
        // This backoff is separate from the one in findServer, and once it is exhausted the sender
        // switches server.
        Backoff retry = new LinearSequence(500, 2D, 0.0D, 1800000D);
        boolean again = true;
        ByteSequence ret = null;

        do {
            HttpRequestHeader hdr = buildRequest(data);
            HttpResponseHeader response = requestLog(settings.primary, hdr);
            boolean exception = false;
            // A null response counts as an ordinary failure, so the same server is retried after a
            // backoff.
            if (response != null) {
                int code = response.getStatusCode();
                if (code == 200) {
                    if (LogFormat.isPrironoResponse(response)) {
                        processResponse(response);
                        ret = response.getBody();
                        break;
                    }
                    Logger.logLevel((new StringBuilder()).append(settings.primary).append(" responded with http status codes 200, but is on longer prirono's\n[\n").append(response).append("]\n").append("Data:").append(response.getBodyText()).toString(), 10, "HttpLogSn2");
                    exception = true;
                }
                // These codes, or a 200 from a non-prirono server, switch to a new server. Other
                // failures back off on the same server until the retry sequence hits its maximum.
                if (code == 503 || code == 403 || code == 404 || code == 302)
                    exception = true;
            }
            // Once a stop is seen, again becomes false. One more server search and one more send
            // are still tried, and the pass after that returns null.
            if (again) {
                if (!running.get()) {
                    exception = true;
                    again = false;
                }
                if (exception || retry.isExhausted()) {
                    if (!findServer())
                        break;
                }
                // The sleep also follows a successful findServer, before the batch is sent again.
                sleepUpTo(retry.next());
            } else {
                return null;
            }
        } while (true);
        return ret;
    }

    @Override
    protected String getSessionId() {
        return (String) component.getSystem().getProperty("suav");
    }

    @Override
    protected void onSendReady() {
        synchronized (connectWaiter) {
            connectWaiter.signalAll();
        }
    }

    @Override
    public void reload() {
        synchronized (entryLock) {
            settings.closing = true;
            settings.paused = true;
            entryLock.signal();
        }
    }

    @Override
    public void close() {
        // Only the first call goes on; later calls see running already cleared and return at once.
        if (!running.getAndSet(false))
            return;
        Logger.logLevel("Shutdown called on http sender for NORMAL", 20, "HttpLogSn2");
        // Sleepers are woken and the main loop is signalled so that the final batch starts before
        // the waiting below.
        onSendReady();
        flush();
        long ns = 1000L;
        if (Platform.get().isProfiling())
            ns = 3000L;
        long currentTime = clock.currentTime();
        // Makes five sleepFor calls of 1000 each, or 3000 each while profiling, then logs how long
        // that took by the clock.
        for (int i = 0; i < 5; i++)
            sleepFor(ns);

        Logger.logLevel((new StringBuilder()).append("Final NORMAL http log flush took ").append(clock.currentTime() - currentTime).append(" ms").toString(), 15, "HttpLogSn2");
    }

    @Override
    public void flush() {
        synchronized (entryLock) {
            settings.paused = true;
            entryLock.signal();
        }
    }

    public HttpLogSender2(HostResolver2 tl, Endpoint2 sf, TimeSource sm, XmlElement xe) {
        super("HttpLogSnd", sm);
        sourceFactory = sf;
        settings = new ConnectionState(tl, sm);
        // lastTime holds the offset between the wall clock and the time source.
        settings.lastTime = System.currentTimeMillis() - sm.currentTime();
        // A background resolver gets its own component, named HttpSender_ with a counter value and
        // started here. Otherwise the resolver's component is shared and finish does not shut it
        // down.
        if (tl.isBackground()) {
            component = SyncTSComponent.create(tl, (new StringBuilder()).append("HttpSender_").append(senderIds.increment()).toString(), 2);
            component.startComponent(null);
            ownsComponent = true;
        } else {
            component = tl.getComponent();
            ownsComponent = false;
        }
        setSession(sf.getId(), tl.getUniqueId(), sf.getName(), "130417A@v313");
        loadServers(xe, tl);
        Logger.logLevel((new StringBuilder()).append("NORMAL logs are send to ").append(CharsetUtil.toText(settings.outgoing)).toString(), 12, "HttpLogSn2");
    }

    /**
     * Runs a ProbeStarter on the component and reads its result on the calling thread. The
     * one-element arrays carry the response and status out of the probe, and null is returned
     * after logging whether any status was reported.
     */
    private HttpResponseHeader requestLog(Url n, HttpRequestHeader request) {
        final HttpResponseHeader results[] = new HttpResponseHeader[1];
        final Status status[] = new Status[1];
        final IdleLatch sync = new IdleLatch();
        // The request passed in is changed in place to target n, which is why findServer and
        // sendBatch build a new request for each attempt.
        request.setHost(n.getHost());
        request.setPath(n.getPath());
        ConnectionOptions hfc = sourceFactory.getEndpoint();
        component.scheduleWithCallback(false, new ProbeStarter(this, n, hfc, request, status, results), component.toAction(sync));
        sync.wake();
        // The arrays are read only after sync.wake has been called on this thread.
        if (results[0] == null)
            if (status[0] == null)
                Logger.logKeyed((new StringBuilder()).append("Hmm, synctscomponent failed? ").append(component.getStatusName()).toString(), 100, "HttpLogSn2", "httplogsender2NoComponent");
            else
                Logger.logKeyed((new StringBuilder()).append("Failed getting log response: ").append(status[0]).toString(), 100, "HttpLogSn2", "httplogsender2NoResponse");
        return results[0];
    }

    /**
     * Resolves the given URLs on the component through TaskExecutor2, collecting them into cal. It
     * returns null rather than an empty array when nothing resolved, and findServer relies on that
     * to keep its old relays.
     */
    private Url[] resolveServers(final Url nets[]) {
        final IdleLatch sync = new IdleLatch();
        final CircularArrayList cal = new CircularArrayList();
        TaskExecutor2 task = new TaskExecutor2(this, nets, cal);
        component.scheduleWithCallback(false, task, component.toAction(sync));
        sync.wake();
        if (cal.size() == 0)
            return null;
        Url results[] = new Url[cal.size()];
        cal.keys(results);
        return results;
    }

    /**
     * Static accessor that lets helper classes in the package reach the sender's component.
     */
    static SyncTSComponent componentOf(HttpLogSender2 log) {
        return log.component;
    }
}
