/*
 * Writes everything from a DataReader to a PeerSocket, at most limit bytes per write, and turns
 * the outcome into a status. When a write takes nothing, the status stays 10000 and
 * ChildStatusListener is bound as the socket's write handler to resume the writing. Once
 * sampleSource is drained, defaultStatus becomes the status: 40001, or 10006 after
 * setRunning(false). With autoStart, the socket is watched from construction and started when
 * status 40001 is applied.
 */
package prirono.syncexec2;

import prirono.Callback2;
import prirono.PeerSocket;
import prirono.SocketDrainUtil;
import prirono.util.DataReader;

public final class SampledComponent extends MappedComponent {
    private final PeerSocket source;
    private final DataReader sampleSource;
    private int defaultStatus = 40001;
    public Runnable finishTask;
    private boolean autoStart;
    private long sampleTotal;
    // Most bytes one write hands the socket; unlimited by default.
    private int limit = Integer.MAX_VALUE;
    private final Callback2 listener = new ChildStatusListener(this);

    private void applyStatus(int newStatus) {
        // Only a 40001 result with autoStart set starts, registers and watches the socket before
        // the shutdown.
        if (newStatus==40001 && this.autoStart) {
            if (this.source instanceof Launchable) ((Launchable) this.source).start();
            registerTask(this.source);
            attachTask(this.source);
            SocketDrainUtil.startSocket(this.source);
        }
        // Every path of applyStatus ends in shutdownWithCode with the new code.
        shutdownWithCode(newStatus);
    }
    /**
     * Reads until sampleSource is empty and adds to sampleTotal, so writes of 3 and 2 add 5. A
     * write of 0 or less returns 10000.
     */
    public int sample() {
        int result;
        while(!this.sampleSource.isEmpty()) {
            int rd = this.source.writeFromLimit(this.sampleSource, this.limit);
            if (rd<=0) {
                result = 10000;
                return result;
            }
            this.sampleTotal += rd;
        }
        result = this.defaultStatus;
        return result;
    }
    @Override
    protected final void onInit() {
        int newStatus = sample();
        if (StatusMessages.isErrorCode(newStatus)) {
            applyStatus(newStatus);
        }
        else {
            swapStatus(newStatus);
            // 10000 means a write stalled, so the listener waits for the socket to accept more.
            if (this.statusCode==10000) {
                bindListener(this.source, this.listener);
            }
        }
    }
    public final void setLimit(int limit) {
        this.limit = limit;
    }
    public final void setRunning(boolean active) {
        // restart reruns onInit only while the status is 10006, so the switch takes effect only on
        // a component left in that state.
        this.defaultStatus = active? 40001: 10006;
        restart();
    }
    public final void restart() {
        if (this.statusCode==10006) {
            onInit();
        }
    }

    public SampledComponent(PeerSocket socket, DataReader sampleSource, boolean autoStart) {
        super(socket.getComponent());
        this.source = socket;
        this.sampleSource = sampleSource;
        detachOnError(this.source);
        this.autoStart = autoStart;
        if (autoStart) {
            attachWatcher(this.source);
        }
    }
    public SampledComponent(PeerSocket src, DataReader sampleSource) {
        this(src, sampleSource, false);
    }
    static void applyStatusTo(SampledComponent listener, int newStatus) {
        listener.applyStatus(newStatus);
    }
    static int getStatus(SampledComponent listener) {
        return listener.statusCode;
    }
    static int updateStatus(SampledComponent listener, int newStatus) {
        return listener.swapStatus(newStatus);
    }
    static PeerSocket getSource(SampledComponent listener) {
        return listener.source;
    }
}
