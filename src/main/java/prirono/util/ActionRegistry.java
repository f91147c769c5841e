package prirono.util;

import java.util.ArrayList;

import prirono.syncexec2.Action;

/**
 * Holds registered actions; the task that register returns takes the action out again.
 */
public class ActionRegistry {

    private final ArrayList<Action> actions = new ArrayList<Action>();

    public Action register(final Action task) {
        actions.add(task);
        return new UnregisterTask(this, task);
    }

    public boolean unregister(final Action task) {
        return actions.remove(task);
    }
}
