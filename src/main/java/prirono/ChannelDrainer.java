package prirono;

import prirono.syncexec2.Operation;
import prirono.syncexec2.ScheduledAction;

/**
 * The drain of an HTTP stream, run from its scheduler: the read and the write handler are told
 * that their sides may move data.
 */
public final class ChannelDrainer extends ScheduledAction {
    private final HttpStream owner;

    ChannelDrainer(HttpStream owner, Operation scheduler) {
        super(scheduler);
        this.owner = owner;
    }

    @Override
    protected void execute() {
        owner.dispatch(true, true);
    }
}
