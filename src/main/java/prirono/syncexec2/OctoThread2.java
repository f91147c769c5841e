package prirono.syncexec2;

/**
 * A worker that runs its operation's work again on the component's thread when scheduled.
 */
public interface OctoThread2 {
    void schedule();
}
