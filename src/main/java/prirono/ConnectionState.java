package prirono;

import prirono.util.AtomicFlag;
import prirono.util.Counter;
import prirono.util.Stopwatch;

public final class ConnectionState {

    public final Counter pending;
    public final Counter queue;
    public HostResolver2 owner;
    public final AtomicFlag flag;
    public boolean ready;
    public Url[] outgoing;
    public Url[] relays;
    public Url primary;
    public boolean connected;
    public boolean closing;
    public long lastSeen;
    public boolean paused;
    public int priority;
    public int attempts;
    public long lastTime;
    public final Counter history;
    public final Stopwatch timer;
    public final long startTime;

    /**
     * Lists start empty, never null. startTime is read once and also seeds the timer, so both
     * share one start instant.
     */
    public ConnectionState(HostResolver2 backoff, TimeSource ts) {
        this.outgoing = new Url[0];
        this.relays = new Url[0];
        this.primary = null;
        this.connected = false;
        this.closing = false;
        this.lastSeen = 0;
        this.paused = false;
        this.priority = 101;
        this.pending = new Counter(100);
        this.attempts = 0;
        history = new Counter(5000);
        this.flag = new AtomicFlag(false);
        this.lastTime = 0;
        this.ready = false;
        this.queue = new Counter(100);
        this.owner = backoff;
        this.startTime = ts.currentTime();
        this.timer = new Stopwatch(this.startTime);
    }

}
