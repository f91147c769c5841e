/*
 * Holds the mutable state of one connection in public fields that other code reads and writes
 * directly. The constructor gives every field its initial value. The TimeSource is read only once,
 * and that reading serves both as the start time and as the origin for the stopwatch.
 */
package prirono;

import prirono.util.AtomicFlag;
import prirono.util.IntCounter;
import prirono.util.Stopwatch;

public final class ConnectionState {

    public final IntCounter pending;
    public final IntCounter queue;
    public HostResolver2 owner;
    public final AtomicFlag intervalExtended;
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
    public final IntCounter history;
    public final Stopwatch timer;
    public final long startTime;

    public ConnectionState(HostResolver2 backoff, TimeSource ts) {
        this.outgoing = new Url[0];
        this.relays = new Url[0];
        this.primary = null;
        this.connected = false;
        this.closing = false;
        this.lastSeen = 0;
        this.paused = false;
        this.priority = 101;
        this.pending = new IntCounter(100);
        this.attempts = 0;
        history = new IntCounter(5000);
        this.intervalExtended = new AtomicFlag(false);
        this.lastTime = 0;
        this.ready = false;
        this.queue = new IntCounter(100);
        this.owner = backoff;
        // The time is read once so that startTime and the stopwatch origin match exactly.
        this.startTime = ts.currentTime();
        this.timer = new Stopwatch(this.startTime);
    }

}
