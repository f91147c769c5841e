/*
 * Measures time against a time server over UDP. The constructor creates the datagram channel from
 * the factory, and onInit attaches a connect check to it. startSession takes the socket, makes
 * this getter its listener and runs the keep-alive task once. onResult checks each reply's magic
 * number and nonce index, then passes the matching stored nonce value, two longs from the reply
 * and the receive timestamp to onTimeReceived. The static accessors give the helper tasks access
 * to private state.
 */
package prirono;

import prirono.syncexec2.Dispatcher;
import prirono.syncexec2.Outcome;
import prirono.syncexec2.StatusCodes;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.BufferEmptyException;
import prirono.util.ByteOrderUtil;
import prirono.util.LongList;
import prirono.util.OctoBuffer;

public final class TimeGetter4 extends TimeGetter2 implements ResultListener, Dispatcher {
    /**
     * Built around this getter; onPrepare removes it from scheduling, and startSession runs it
     * once.
     */
    private final Runnable timeoutTask = new KeepAliveTask(this);
    private DatagramSocketBase session;
    private final AbstractStreamFactory factory;
    /**
     * Random for each getter, so a reply index lands in range only when it was built from this
     * getter's base.
     */
    private final int nonceBase = ByteOrderUtil.random.nextInt();

    // A reply carries a magic number, then the masked index of the request nonce.
    @Override
    public void onResult(ReceivedDatagram p1) {
        long t = p1.getTimestamp();
        OctoBuffer b = p1.getDataView();
        try {
            if (b.readInt() != 0xc10c7015) {
                Logger.logLevel("Discarding UDP with wrong magic", 15, "TimeGetter");
                return;
            }
            // The index is the unmasked field minus nonceBase; for example, with a base of 1000
            // and an unmasked value of 1002, the index is 2.
            int snonce = (b.readInt() ^ 0x0c70c10c) - nonceBase;
            // Out-of-range indexes are dropped, including negative ones produced by wrap-around in
            // the subtraction.
            if (snonce < 0 || snonce >= nonces.size()) {
                Logger.logLevel("Discarding UDP with wrong nonce", 15, "TimeGetter");
                return;
            }
            // The stored value at that index is paired with the two longs that follow in the reply
            // and with the local receive time t.
            this.onTimeReceived(nonces.get(snonce), b.readLong2(), b.readLong2(), t);
        } catch (BufferEmptyException err) {
            Logger.logLevel("Discarding too short UDP", 15, "TimeGetter");
        }
    }

    @Override
    protected final void onInit() {
        pipe.addCompletion(new UdpConnectCheck(this));
    }

    private final FreshDatagramHandler pipe;

    TimeGetter4(TimeSyncComponent pa, AbstractStreamFactory f,
                ConnectionOptions co) {
        super(pa, f, co);
        // The channel is created and watched in the constructor, before onInit adds its
        // completion.
        pipe = f.createChannel(this.component.getClockTimer(), co);
        this.attachWatcher(this.pipe);
        this.factory = f;
    }

    @Override
    protected void onPrepare() {
        // Removes any scheduled run of the timeout task before the base class prepares.
        this.forgetRunnable(timeoutTask);
        super.onPrepare();
    }

    private void startSession() {
        // session stays null until this runs, so sessionOf returns null before then.
        this.session = this.pipe.getSocket();
        this.attachWatcher(session);
        this.session.setListener(this);
        // The first run happens immediately rather than after a delay.
        this.timeoutTask.run();
    }

    /**
     * Indexed by the reply's nonce index; its capacity starts at 5.
     */
    private final LongList nonces = new LongList(5);

    // The pipe connects from createChannel on, so the connect has started once the pipe exists.
    final boolean connectStarted() {
        return pipe != null;
    }

    // A FAILED outcome of the named step ends the getter as a failed connect; returns whether it
    // ended.
    private boolean checkOutcome(Outcome outcome, String step) {
        if (outcome != Outcome.FAILED) {
            return false;
        }
        Logger.logLevel("UDP " + step + " to timeserver " + serverKey + " failed", 12, "TimeGetter");
        return shutdownWith(StatusCodes.CONNECT_FAILED);
    }

    // Replies are handed to this getter itself, the session's listener.
    private Dispatcher getDispatcher() {
        return this;
    }

    static SyncTSComponent getWorker(TimeGetter4 getter) {
        return getter.component;
    }

    // Accessors for the helper tasks of this getter.
    static FreshDatagramHandler pipeOf(TimeGetter4 getter) {
        return getter.pipe;
    }

    /**
     * The helper task's outcome check ends this getter when the step has failed.
     */
    static boolean checkOutcomeOf(TimeGetter4 getter, Outcome outcome, String s) {
        return getter.checkOutcome(outcome, s);
    }

    static int nonceBaseOf(TimeGetter4 getter) {
        return getter.nonceBase;
    }

    static Dispatcher dispatcherOf(TimeGetter4 getter) {
        return getter.getDispatcher();
    }

    static LongList noncesOf(TimeGetter4 getter) {
        return getter.nonces;
    }

    static DatagramSocketBase sessionOf(TimeGetter4 getter) {
        return getter.session;
    }

    static void startSessionFor(TimeGetter4 getter) {
        getter.startSession();
    }

    static AbstractStreamFactory factoryOf(TimeGetter4 getter) {
        return getter.factory;
    }

    /** The getter ends with the failed pipe's status, named after the step. */
    static boolean forwardRequest(TimeGetter4 getter, FreshDatagramHandler pipe, String step) {
        return getter.takeOverStatus(pipe, step);
    }

    static void scheduleOn(TimeGetter4 getter, long delay, Runnable runnable) {
        getter.scheduleRunnable(delay, runnable);
    }
}
