package prirono;

import java.io.File;

import prirono.collect.util.CircularArrayList;
import prirono.collect.util.ExpiringMap;
import prirono.collect.util.IIterator;
import prirono.collect.util.ObjectLongHashMap;
import prirono.collect.util.PooledLinkedList;
import prirono.syncexec2.Signal;
import prirono.util.AtomicFlag;
import prirono.util.CharsetUtil;
import prirono.util.ConfigParser;
import prirono.util.IntCounter;
import prirono.util.IntState;
import prirono.util.PermitGate;
import prirono.util.RateSampler;
import prirono.util.SlotPairTable;
import prirono.util.xml.XmlElement;
import prirono.util.xml.XmlNode;

/**
 * A log instance holds the actual log status and focus on handling
 * entries and providing a connection between the log and the senders
 * 
 * Entries to log are stored into a queue and dumped according to flags
 */
public final class NormalLogInstance implements TaskContext {
    /** The lock ensuring that services are fully shutdown */
    private final PermitGate shutdownLock = new PermitGate(0);

    /** The state of the log, also used for synchronization */
    private final IntState stateLock = new IntState(0);
    /** True if a force flush has been ordered. Synchronizes via the entries lock */
    private boolean flushPending = false;

    /** The context that is required for managing interaction with services and the log */
    private HostResolver2 octoContext = null;

    /** Config for loading the log and we get the settings from either the specified OctoContext or the config */
    private final LogConfig logConfig = LogConfig.createDefault();

    /** Existing settings for the logger if any */
    private XmlElement settings = null;

    /** A lock used for keeping the mask updates synchronized */
    private final Monitor settingsMonitor = Monitor.createNamed(this, "settings");

    /** Lock guarding the entry queues */
    private final Monitor entriesLock = Monitor.createNamed(this, "entries");

    /** The queue used for the log entries */
    private final PooledLinkedList pendingEntries = new PooledLinkedList();

    /** Keeps the first severe entries */
    private final CircularArrayList highPriorityQueue = new CircularArrayList(5, true);
    /** Keeps the latest severe entries once the first queue is full */
    private final CircularArrayList lowPriorityQueue = new CircularArrayList(5, true);

    /**
     * Starts set; the shown code only reads it through getRateLimiter.
     */
    private final AtomicFlag rateLimiter = new AtomicFlag(true);

    /** The file of where to save any errors */
    private final File errorLogFile = new File("tmp-log.err");

    /** Counter whose value is stamped on each entry */
    protected final IntCounter timer = new IntCounter();

    /** Counter of the severe entries */
    protected final IntCounter flushTimer = new IntCounter();

    /** Counter of the severe entries; the first one is resolved right away */
    protected final IntCounter lagTimer = new IntCounter();

    /** Error counters per level slot */
    protected final SlotPairTable counters = new SlotPairTable();

    /** The lock used for counters */
    protected final Monitor numDevErrorsLock = Monitor.create("numDevErrorsLock");

    /** The enabled flag that ensures if a logger is enabled or not */
    private final AtomicFlag enabledGate = new AtomicFlag(true);

    /** Level limits per tag */
    private final ObjectLongHashMap tagLevels = new ObjectLongHashMap(Long.MAX_VALUE);
    /**
     * Lock guarding the tag levels
     */
    private final Monitor tagLevelMonitor = Monitor.createNamed(this, "tagLevel");

    /**
     * Level limits per thread name
     */
    private final ObjectLongHashMap threadLevelFilter = new ObjectLongHashMap(Long.MAX_VALUE);

    /** Lock used for setup of the filters on threads */
    private final Monitor threadLevelsMonitor = Monitor.createNamed(this, "threadLevels");

    /** Rate sampler that supervices the log rate to prevent overloading */
    private final RateSampler flushRateLimiter = new RateSampler(TimeSource3.DEFAULT, 32, 1000, 10);
    /** Flag that indicates if we are currently overloaded */
    private boolean overloaded = false;
    /** Time at which we overloaded the last time */
    private long lastOverloadTime = -20000;
    /** The rate limit for the handling of the entries; negative disables rate limiting */
    private long rateLimitMillis = 2000;

    /** Forces console output */
    private boolean consoleForced = false;

    private EmptyListener emptyListener = null;

    private NoOpSink noOpSink = null;

    /** Filter objects seen within the last three seconds */
    private final ExpiringMap recentSpamFilter = new ExpiringMap(TimeSource3.DEFAULT,
        3000, true);

    /** Lock guarding the spam filters */
    private final Monitor spamTimes = Monitor.createNamed(this, "spamTimes");
    /** Filter objects that were repeated, kept for five minutes */
    private final ExpiringMap spamFilter = new ExpiringMap(TimeSource3.DEFAULT, 300 * 1000,
        false);

    /** Signal fired when no server output is running */
    private final Signal pendingHandler = new ListenHandle(this);

    /** Contains the normal log name */
    private final String name;

    /** The outputs of the log */
    protected final Endpoint outputs;

    /** The time source of the log's own entries */
    private final LoggedTime logThreadGroup;

    /** Test if the we accept logging requests */
    public boolean isEnabled() {
        // Logging requests are accepted only while this flag is set.
        return enabledGate.get();
    }

    /**
     * Shuts the log down and waits for the shutdown to complete
     * */
    @Override
    public void cancel() {
        int tmpState;

        // State 3 means stopped, so a second cancel returns at once. Any other state moves to 2,
        // which ends the flush loop in shutdownNow. A caller that finds 2 already set only waits.
        synchronized (stateLock) {
            tmpState = stateLock.get();
            if (tmpState == 3) {
                return;
            } else
                stateLock.set(2);
        }
        /**
         * a shutdown is already in progress, wait for it
         */
        if (tmpState == 2) {
            // Waits on the shutdown lock with a 5000 ms bound.
            shutdownLock.awaitResume(5 * 1000);
        }
        else {

            Logger.logLevel((Object) "Shutdown NORMAL log called", 15, "LogInst");
            /* We notify that the service has been shutdown */
            logIfEnabled(new ProtocolError(logThreadGroup, 4));

            // A null context means addTask never ran. If logging is disabled the log is stopped
            // right here, without waiting. Otherwise the default config is applied so the outputs
            // exist before the flush below.
            synchronized (stateLock) {
                if (octoContext == null) {
                    if (logConfig.isEnabled() == false) {
                        pendingHandler.fire();
                        stopLogging();
                        return;
                    } else
                        Logger.logLevel((Object) "No OctoContext provided before shutdown", 10, "LogInst");
                    applySettings(ConfigFactory.getDefault().getConfig());
                }
            }
            /** mark the pending flag and wake routines waiting for new entries */
            markFlushPending();

            Logger.logLevel((Object) "Waits for shutdown to complete", 20, "LogInst");

            // The flush ordered above wakes a flusher blocked in flushEntries, so it sees state 2.
            // The wait here is bounded by 5000 ms.
            shutdownLock.awaitResume(5 * 1000);
        }
    }

    /** Create */
    private LogEntry createEntry(final Object source, final String tag, final int level, final String msg) {
        // Each entry is stamped with the next timer value. Level flag 0x1000 picks
        // TimeSource.secondary instead of the log's own time source.
        long time = timer.increment();
        final TimeSource timeSource =
            ((level & 0x1000) == 0) ? logThreadGroup : TimeSource.secondary;

        final String threadName = CharsetUtil.normalize(OctoThread2.getCurrentName());
        final String longThreadName = CharsetUtil.normalize(OctoThread2.getCurrentThreadName());

        return new LogEntry(timeSource, time, threadName, longThreadName, source, CharsetUtil.normalize(msg), tag, level, null);
    }

    @Override
    public void log(final Object source, final String tag, final int level, final String msg) {
        // The low seven bits hold the level (0 to 127), and the higher bits are flags. For
        // example, 0x4085 is level 5 with flags 0x80 and 0x4000. Levels above 100 are never
        // logged.
        int levelValue = level & 0x7f;

        /* Test if the logger is enabled or the level matches */
        if (isEnabled() && isTagEnabled(msg, levelValue) && isLevelEnabled(levelValue) && levelValue <= 100) {
            // An entry below level 10 with no cause gets a SignalException to carry the stack.
            // Flag 0x80 forces this for any level.
            final LogEntry entry = createEntry(source, tag, level, msg);

            /* log the stack if requested or the entry is severe */
            if ((levelValue < 10) && (entry.cause == null) || (level & 0x80) == 0x80)
                entry.cause = new SignalException();

            // Stays 0 for entries that are not severe, so only severe entries can take the early
            // rendering below.
            long timerNumber = 0;

            /* severe entries that are not excluded update the mask and the counters */
            if (levelValue < 10 && (level & 0x4000) == 0 &&
                (level & 0x8000) == 0) {
                // Severe entries without flags 0x4000 and 0x8000 set mask bit 1024. updateMask
                // returns early when that bit is already set.
                updateMask(1024L, 0);

                // lagTimer counts only severe entries, so timerNumber is 1 just for the first one.
                timerNumber = lagTimer.increment();
                flushTimer.increment();

                // Per-level error counts are kept in slots and updated under their own lock.
                final int slot = LogLevels.slotOf(level);
                synchronized (numDevErrorsLock) {
                    counters.advance(slot, 1, 0);
                }
                // The first five severe entries stay in the high queue. After that, each new one
                // goes through replaceHead on the low queue, which therefore keeps the latest.
                synchronized (entriesLock) {
                    if (highPriorityQueue.freeSlots() > 0) {
                        highPriorityQueue.add(entry);
                    } else {
                        lowPriorityQueue.replaceHead(entry);
                    }
                }
            }

            /** Add the entry to the queue */
            enqueueEntry(entry);

            /**
             * The first severe entry is rendered and resolved right away
             */
            if (timerNumber == 1) {
                // Rendered and resolved on the caller's thread after enqueueing.
                entry.toString();
                entry.resolveTime(0);
            }
        }
    }

    /**
     * Setup the console settings from nullable xml element, if enabled an object is created for the console listener
     */
    private void configureConsole(final LoggedTime group, XmlElement tmpEl) {
        boolean tmpBool = true;

        /* sets a console node if we are forcing console logging */
        if (tmpEl == null && consoleForced) {
            // Forcing the console supplies an empty console node, so the checks below see an
            // element.
            tmpEl = new XmlNode("console");
        }

        // With no element, or while enabled is false, the console is closed and its queue flag
        // cleared. Only otherwise can a console sink be created.
        if (tmpEl == null || !SystemClock4.enabled) {
            outputs.getPrimaryListener().close();
            outputs.inboundQueue.getAndSet(false);
        }

        /* check if we should create a console listener with settings */
        else if (consoleForced || ConfigParser.readBoolOr(tmpEl, "enabled", true)) {
            // Forcing overrides enabled=false; the attribute defaults to true.
            final ConsoleLogSink consoleLogger =
                new ConsoleLogSink(outputs.getPrimaryHandler(), tmpEl);
            outputs.setPrimaryListener(consoleLogger);
            outputs.inboundQueue.getAndSet(tmpBool);
        } else {
            tmpBool = false;

            /* If not enabled we close the console listener and disable it */
            outputs.getPrimaryListener().close();
            outputs.inboundQueue.getAndSet(tmpBool);
        }
    }

    /**
     * Applies the configuration of the context and marks the log as running
     */
    private void initialize() {
        /**
         * Setup so we know who is logging the Log output from the logInstance
         */
        logThreadGroup.setup(octoContext);
        outputs.name = "android-sdk";

        /* set the data from the xml */
        final XmlElement config = octoContext.getConfig();

        /* Find the log XmlElement inside the config */
        XmlElement logElement;
        String outerlogElement;

        // A log child wins. Only without it is the older logNORMAL string loaded into logConfig,
        // whose default element is then applied.
        logElement = config.childOrDefault("log", (XmlElement) null);

        if (logElement == null) {
            outerlogElement = config.getAttributeOrDefault("logNORMAL", (String) null);

            if (outerlogElement != null) {
                Logger.logLevel((Object) "Using old string setup to setup log logNORMAL", 138, "LogInst");
                logConfig.loadFromString(outerlogElement);
            }
        }

        /* reset the log apply any changes */
        applySettings(logElement == null ? logConfig.toXml() : logElement);

        // Only a log still in state 0 becomes running (1). A cancel that already moved it to 2 or
        // 3 is not undone.
        synchronized (stateLock) {
            if (stateLock.get() == 0) {
                /* alive and waiting for services */
                stateLock.set(1);
            }
        }
    }

    /** Initialize form the specific XmlElement */
    private void applySettings(final XmlElement from) {
        /* store the settings of the log */
        settings = from;

        /**
         * apply the mask
         */
        updateMask(ConfigParser.readLongOr(from, "mask", logConfig.mask.longValue()), 0);

        /* the rate limit to use for the flush and entry handler */
        rateLimitMillis = ConfigParser.readIntOr(from, "ratelimit", 2000);

        /**
         * True if any server output has been started
         */
        boolean hadProtocol = false;

        /* Console based logging */
        configureConsole(logThreadGroup, from.childOrDefault("console", (XmlElement) null));

        /* File based logging */
        configureFile(logThreadGroup, from.childOrDefault("file", (XmlElement) null));

        /* Server based logging */
        final IIterator annoEl = from.childrenNamed("server").iterator();

        // Each enabled server child starts its own sender. If none does, pendingHandler fires.
        while (annoEl.hasNext2()) {
            hadProtocol |= configureServer(logThreadGroup, (XmlElement) annoEl.next());
        }
        if (!hadProtocol)
            pendingHandler.fire();
    }

    /** Setup the configuration for the file from a nullable XmlElement, and object is created if enabled */
    private void configureFile(final LoggedTime logThreadGroup, final XmlElement from) {
        // The previous file sink is always closed and its flag cleared first. A missing or
        // disabled file element therefore leaves file output off.
        outputs.getSecondaryListener().close();
        outputs.outboundQueue.getAndSet(false);

        if (from != null) {
            // File output defaults to enabled when the element is present.
            final boolean enable = ConfigParser.readBoolOr(from, "enabled", true);
            if (enable) {
                final LogFileSender fileLogger =
                    new LogFileSender(outputs.getId(), outputs.getName(), outputs.getSecondaryHandler(),
                        logThreadGroup, logConfig, from);
                outputs.setSecondaryListener(fileLogger);
                outputs.outboundQueue.getAndSet(true);
            }
        }
    }

    /** Flushes the entries until the log is cancelled and closes the outputs */
    private void shutdownNow() {
        // The loop below ends once cancel sets state 2. The extra pass then drains entries queued
        // meanwhile, before the outputs are closed.
        Logger.logLevel((Object) ("Log NORMAL status after init:\n" + " To Console: " + outputs.inboundQueue.get() +
            "\n To File: " + outputs.outboundQueue.get() + "\n To Server: " + outputs.controlQueue.get() + "\n " + "Mask: " +
            outputs.timer.get() + "\n"), 15, "LogInst");

        /** Flushes until the log has been cancelled */
        for (; stateLock.get() != 2; flushEntries()) {

        }

        /** Flush the last entries */
        flushEntries();

        /* log that we have finished */
        dispatchEntry(createEntry("NORMAL log is shutdown", null, 15, "LogInst"));

        if (outputs != null) {
            outputs.getListeners().close();

            outputs.getSecondaryListener().close();

            outputs.getPrimaryListener().close();
        }
    };

    /** Flush the entries */
    private void flushEntries() {
        boolean shouldFlush = false;
        boolean overload = false;
        int curSize = 0;
        boolean forceFlush;
        // The force flag is read and cleared under the lock. The wait happens only while running
        // (state 1) with nothing queued and no flush ordered. curSize is a snapshot, so entries
        // added later wait for the next pass.
        synchronized (entriesLock) {
            forceFlush = flushPending;
            flushPending = false;

            /** if running then wait for new entries to be inserted or a flush called */
            boolean shoulWait = !forceFlush && pendingEntries.size() == 0 && stateLock.get() == 1;
            if (shoulWait)
                entriesLock.awaitForever();
            curSize = pendingEntries.size();
        }

        /** applies the rate limiting unless it is disabled */
        final boolean enableRateLimiter = rateLimitMillis >= 0;
        // A negative rateLimitMillis disables this block and the queue cap in enqueueEntry. The
        // limit is compared both as a rate and, times 40, as a queue size. With 2000, more than
        // 80000 queued entries also count as overload.
        if (enableRateLimiter) {
            /** Updates the rate of entries and checks if our rate limit is exceeded */
            flushRateLimiter.recordNow(curSize);

            /** Drop the entries while the rate or the queue exceeds the limit */
            shouldFlush = flushRateLimiter.currentRate() > rateLimitMillis || curSize > rateLimitMillis * 40;
            // A notice is sent only on entering overload, and only if the previous overload began
            // at least 20 s earlier. The initial -20000 lets the first one pass.
            if (shouldFlush && !overloaded) {
                long lastTime = lastOverloadTime;

                lastOverloadTime = SystemClock4.wallClockMillis();

                if (lastOverloadTime - lastTime >= 20 * 1000)
                    dispatchEntry(new ProtocolError(logThreadGroup, 6));
            }
            overloaded = shouldFlush;
            overload = shouldFlush;

        }

        /** Take all entries and dispatch them unless we are overloaded */
        for (int a = 0; a < curSize; a++) {
            // Exactly curSize entries are removed, one at a time under the lock. While overloaded
            // they are removed and dropped.
            ByteSink entry = null;
            synchronized (entriesLock) {
                entry = (ByteSink) pendingEntries.removeFirst();
            }

            if (!overload)
                dispatchEntry(entry);
        }

        /** if we should an explicit flush we should flush all buffers */
        if (forceFlush && outputs != null) {
            // Buffers are flushed only when a flush was ordered, never on a normal pass.
            outputs.getListeners().flush();
            outputs.getPrimaryListener().flush();
            outputs.getSecondaryListener().flush();
        }
    }

    /** Dispatch the entry to all the enabled outputs */
    private void dispatchEntry(ByteSink entry) {
        // An output gets the entry only while its flag is set: inbound is the console, outbound
        // the file, control the servers.
        if (outputs.inboundQueue.get()) {
            outputs.getPrimaryListener().write(entry);
        }
        if (outputs.outboundQueue.get()) {
            outputs.getSecondaryListener().write(entry);
        }
        if (outputs.controlQueue.get()) {
            outputs.getListeners().write(entry);
        }
    }

    /** Sends the log with a spam filter */
    @Override
    public void log(Object source, String tag, int level, String msg, final Object spamFilterObj) {
        // An object seen again within three seconds is only recorded in the five-minute filter,
        // and the entry is dropped. Otherwise, if the object is still in that filter, the entry
        // goes out with a NoSpamMsg tag.
        final boolean isSpam;
        synchronized (spamTimes) {
            if (recentSpamFilter.put(spamFilterObj, "") != null) {
                spamFilter.put(spamFilterObj, "");

                return;
            }
            if (spamFilter.get(spamFilterObj) != null)
                isSpam = true;
            else
                isSpam = false;
        }
        /** either use normal or only one spam */
        if (isSpam) {
            if (tag == null)
                tag = "NoSpamMsg";
            else
                tag = "NoSpamMsg:" + tag;
        }
        log(source, tag, level, msg);
    }

    /** Starts loading the context */
    private void startContextLoad() {
        final LogInstance loader = new LogInstance(this, name, 5);

        loader.start();
    }

    @Override
    public void setState(int level) {
        // Only the low seven bits count. A level of 100 or more removes the calling thread's
        // limit; a lower one caps what that thread may log.
        final int levelNumber = (level & 0x7f);
        final String threadName = OctoThread2.getCurrentName();
        synchronized (threadLevelsMonitor) {
            if (levelNumber >= 100)
                threadLevelFilter.remove(threadName);
            else
                threadLevelFilter.put(threadName, levelNumber);
        }
    }

    /** Adds and drops bits of the mask and returns the previous mask */
    public long updateMask(final long maskAdd, final long maskDrop) {
        // Stays 0 and nothing changes when outputs is null.
        long oldToSet = 0;

        /**
         * Set the mask if the outputs are created
         */
        if (outputs != null) {
            long newMask;
            synchronized (settingsMonitor) {
                oldToSet = outputs.timer.get();
                // Example: old 0x400, add 0x100000, drop 0x400 gives 0x100000. An unchanged mask
                // returns before any reload or log entry.
                newMask = (oldToSet | maskAdd) & ~(maskDrop);

                if (oldToSet != newMask)
                    outputs.timer.getAndSet(newMask);
                else
                    return oldToSet;
            }

            /** if the added bits include the error file bit */
            final boolean errorsSet = ((maskAdd & 0x100000L) != 0);
            // Runs whenever maskAdd contains 0x100000 and some bit changed, even if that bit was
            // already set.
            if (errorsSet) {
                reportErrorFile();
            }
            /** Notify the outputs of the changed mask */
            outputs.getListeners().reload();
            outputs.getSecondaryListener().reload();
            outputs.getPrimaryListener().reload();

            /** Log the new mask */
            enqueueEntry(new ProtocolError(logThreadGroup, 10, "" + newMask));
        }
        return oldToSet;
    }

    /** Test if the tag is enabled for the specific tag */
    private boolean isTagEnabled(final String tag, final int levelValue) {
        boolean result = false;

        synchronized (tagLevelMonitor) {
            // A tag with no stored limit reads as the map default and always passes. Otherwise the
            // level may not exceed the stored limit.
            final long v = tagLevels.get(tag);

            /* Decide the if the following tag is enabled */
            if (tagLevels.isDefaultValue(v))
                result = true;
            else
                result = levelValue <= v;
        }
        return result;
    }

    /** Adds the entry to the flush queue */
    private void enqueueEntry(ByteSink entry) {
        // With rate limiting on, an entry is dropped without notice once the queue holds more than
        // rateLimitMillis * 40 entries. Only the step to one entry signals, because the flusher
        // waits only on an empty queue.
        synchronized (entriesLock) {
            /* If we have rate limiting we will drop all entries as soon as the queue is too long */
            if (rateLimitMillis < 0 || pendingEntries.size() <= rateLimitMillis * 40) {
                /** Add the entry */
                pendingEntries.add(entry);

                /**
                 * If we just had the first entry we signal the flushing component
                 */
                if (pendingEntries.size() == 1)
                    entriesLock.signal();
            }
        }
    }

    /** Test if the level is enabled */
    public boolean isLevelEnabled(int levelToTest) {
        boolean result = false;
        final String threadId = OctoThread2.getCurrentName();

        synchronized (threadLevelsMonitor) {
            // A thread with no stored limit passes every level.
            final long v = threadLevelFilter.get(threadId);

            /* Decide the if the following level is enabled */
            if (threadLevelFilter.isDefaultValue(v))
                result = true;
            else
                /* the level must not exceed the limit of the thread */
                result = (v >= (levelToTest & 0x7f));
        }
        return result;
    }

    /**
     * Sets the context once and starts loading the log from it
     */
    @Override
    public void addTask(HostResolver2 ctx) {
        if (ctx == null) {
            Assert.checkAssertion(false, "OctoContext is null");
        }

        // Only the first context is kept. Later calls log and return without starting another
        // load.
        synchronized (stateLock) {
            if (this.octoContext != null) {
                Logger.logLevel((Object) "Context is already set", 138, "LogInst");
                return;
            } else {
                octoContext = ctx;
            }
        }
        startContextLoad();
    }

    /** Server listener configured according to the specified Xml */
    private boolean configureServer(final LoggedTime logThreadGroup, XmlElement from) {
        boolean result = false;
        if (from != null) {
            // Server output defaults to off. Each enabled element adds and starts its own sender.
            final boolean enable = ConfigParser.readBoolOr(from, "enabled", false);
            if (enable) {
                HttpLogSender2 httpLogSender = new HttpLogSender2(octoContext, outputs, logThreadGroup, from);
                outputs.addListener(httpLogSender);
                httpLogSender.start();
                outputs.controlQueue.getAndSet(enable);

                result = true;
            }
        }
        return result;
    }

    /** Takes the output endpoint */
    public NormalLogInstance() {
        name = "NORMAL LogInstance";
        outputs = new Endpoint();

        logThreadGroup = new LoggedTime("LogInstance " + name);
    }

    /** Returns the event value of the outputs if the mask bit 0x100000 is set */
    @Override
    public String getName() {
        return (now() & 0x100000L) != 0 ? outputs.eventQueue.get() : null;
    }

    /** Returns the current mask */
    @Override
    public long now() {
        return outputs.timer.get();
    }

    @Override
    public void addListener(final LogConfig from) {
        synchronized (stateLock) {
            logConfig.merge(from);
        }
    }

    /** Marks the log as stopped and releases the waiters */
    private void stopLogging() {
        // State 3 makes later cancel calls return at once.
        synchronized (stateLock) {
            stateLock.set(3);
            shutdownLock.pause();
        }
    }

    /**
     * Logs the event value of the outputs if set and notifies the outputs
    */
    private void reportErrorFile() {
        // Nothing is logged or reloaded while the event value is null.
        final String resource = outputs.eventQueue.get();

        if (resource != null) {
            enqueueEntry(new ProtocolError(logThreadGroup, 11, resource));
            outputs.getListeners().reload();
            outputs.getSecondaryListener().reload();
            outputs.getPrimaryListener().reload();
        }
    }

    /** Mark that we have a flush pending so that the next flush cycle should be a flush all */
    public void markFlushPending() {
        // Wakes a flusher blocked on the empty queue, so the next pass flushes all buffers.
        synchronized (entriesLock) {
            flushPending = true;
            entriesLock.signal();
        }
    }

    /** Logs the entry if enable */
    public void logIfEnabled(ByteSink entry) {
        // The low seven bits of getLength are taken as the level. No tag check is made here,
        // unlike in log.
        int levelValue = entry.getLength() & 0x7f;

        /* Test if the level must be logged */
        if (levelValue <= 100 && isEnabled() && isLevelEnabled(levelValue))
            enqueueEntry(entry);
    }

    /**
     * Static accessors that let classes in this package reach private members.
     */
    static AtomicFlag getRateLimiter(NormalLogInstance log) {
        return log.rateLimiter;
    }

    static void doShutdownNow(NormalLogInstance log) {
        log.shutdownNow();
    }

    static void doStopLogging(NormalLogInstance log) {
        log.stopLogging();
    }

    static void doInitialize(NormalLogInstance log) {
        log.initialize();
    }

    static File getErrorLogFile(NormalLogInstance log) {
        return log.errorLogFile;
    }

    static AtomicFlag getEnabledFlag(NormalLogInstance log) {
        return log.enabledGate;
    }
}
