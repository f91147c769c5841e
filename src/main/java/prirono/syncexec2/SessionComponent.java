/*
 * Runs one session on a PacketBase. onInit schedules a TIMEOUT runnable after 10000 and writes a
 * slice of the request body to the source through a SampledComponent. It starts that sampler with
 * a SyncConnector wrapped for the 40001 status. The response comes from the connector's result,
 * and shutdown asks the source to shut down before the handlers are detached.
 */
package prirono.syncexec2;

import prirono.Acceptor;
import prirono.HttpRequestHeader;
import prirono.HttpResponseHeader;
import prirono.PacketBase;
import prirono.util.OctoBuffer;

public final class SessionComponent extends MappedComponent {
    private SyncConnector currentTask;
    private final PacketBase source;
    private Runnable restartRunnable;
    private final boolean flagM;
    private final boolean flagN;
    private final Acceptor sessionHandler;
    private boolean started;
    private final OctoBuffer timeSource;

    @Override
    protected void onPrepare()  {
        // source is shut down when the session has started or is not done.
        if (this.started || !isDone()) {
            this.source.requestShutdown();
        }
        super.onPrepare();
    }
    public SessionComponent(PacketBase parent, HttpRequestHeader request, boolean keep, boolean compress, Acceptor handler) {
        super(parent.getComponent());
        this.source = parent;
        this.flagM = keep;
        this.flagN = compress;
        this.sessionHandler = handler;
        this.started = false;
        this.timeSource = request.getBody().sliceFrom(0);
    }
    @Override
    protected void onInit() {
        this.restartRunnable = createRunnableFor(StatusCodes.TIMEOUT);
        scheduleRunnable(10000, this.restartRunnable);
        ForwardingCallback callback = new ForwardingCallback(this);
        SampledComponent sampler = new SampledComponent(this.source, this.timeSource);
        // The connector gets a size of 4*1024*1024, that is 4194304, plus the two flags given to
        // the constructor.
        this.currentTask = new SyncConnector(this.source, false, this.flagM, this.flagN, 4*1024*1024, callback);
        Runnable wrapped = wrapTask(this.currentTask, createStatusRunnable(40001));
        startSimple(sampler, wrapped);
    }
    public HttpResponseHeader getResponse() {
        // currentTask is set only in onInit, so calling this before start throws
        // NullPointerException.
        return this.currentTask.getResult();
    }

    static Acceptor handlerOf(SessionComponent session) {
        return session.sessionHandler;
    }
    static Runnable restartOf(SessionComponent session) {
        return session.restartRunnable;
    }
}
