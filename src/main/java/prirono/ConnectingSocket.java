package prirono;

import prirono.syncexec2.Attachable;
import prirono.syncexec2.ShutdownEndpoint;
import prirono.syncexec2.ShutdownOperation;
import prirono.syncexec2.ShutdownState;
import prirono.syncexec2.Status;
import prirono.syncexec2.StatusCodes;

public abstract class ConnectingSocket extends ShutdownOperation implements Attachable {
    protected final NetContext context;
    protected ConfigElement peer;

    protected ConnectingSocket(NetContext context, ConfigElement peer) {
        super(context.component);
        this.context = context;
        this.peer = peer;
    }

    public final boolean fail(int code) {
        return shutdownWithCode(code);
    }

    public final boolean fail(Status status) {
        return shutdownWith(status);
    }

    /** Takes over the status of a failed source, named after the step that failed. */
    public final boolean reportFailure(ShutdownState source, String name) {
        return takeOverStatus(source, name);
    }

    /** Completes with the given result; a result that comes after the shutdown is stopped too. */
    public final void forwardTo(ShutdownEndpoint result) {
        if (!applyStatus(40001, StatusCodes.NO_ERROR)) {
            propagateStop(result, getStopReason());
        }
    }
}
