/*
 * When executed, dispatches the state tracker of the SSL channel it was built for.
 */
package prirono;

import prirono.syncexec2.Operation;
import prirono.syncexec2.ScheduledAction;

public class ShutdownAdapter extends ScheduledAction {
    final SslStreamChannel owner;

    ShutdownAdapter(SslStreamChannel channel, Operation operation) {
        super(operation);
        owner = channel;
    }

    @Override
    public void execute() {
        owner.stateTracker.dispatch();
    }
}
