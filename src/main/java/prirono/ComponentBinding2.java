package prirono;

import prirono.syncexec2.ShutdownState;
import prirono.syncexec2.SyncTSComponent;

/** Binds a component and an index to a callback */
public abstract class ComponentBinding2 {
    /** Represents which component */
    public final SyncTSComponent component;
    /** The callback, set only once */
    protected ShutdownState callback;
    /** The index for the component */
    public final int index;

    /** Creates the binding of the component and the index */
    public ComponentBinding2(SyncTSComponent component, int index) {
        this.component = component;
        this.index = index;
    }

    /** Set the callback if it is not set yet and return this */
    public final ComponentBinding2 withCallback(ShutdownState state) {
        // Only the first non-null state is kept, and later calls are ignored. A null state leaves
        // the callback unset. Returning this allows chaining.
        if (this.callback == null)
            this.callback = state;
        return this;
    }
}
