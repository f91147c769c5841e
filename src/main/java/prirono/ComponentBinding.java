package prirono;

import prirono.syncexec2.SyncTSComponent;

public final class ComponentBinding extends prirono.syncexec2.StatusBase implements prirono.syncexec2.Stoppable {
    private final FileBackedStore owner;
    final ComponentWithTimeout handle;

    /**
     * Marks the handle done and the owner closed under the owner's lock, so both change together.
     */
    void detach() {
        synchronized (this.owner.lock) {
            this.owner.ops.remove(this.handle);
            this.owner.closed = true;
        }
    }

    ComponentBinding(FileBackedStore owner, SyncTSComponent component, TimeoutHandler completion) {
        this.owner = owner;
        this.handle = new ComponentWithTimeout(component, completion);
        this.handle.withCallback(this);
    }

    @Override
    public void register(prirono.syncexec2.SyncStatus status) {
        // Only acts while running. It records status 40004 with the given status as value and
        // marks the handle failed, all under the owner's lock.
        if (this.hasRunningStatus()) {
            synchronized (this.owner.lock) {
                this.status = 40004;
                this.value = status;
                this.owner.ops.remove(this.handle);
            }
        }
    }
}
