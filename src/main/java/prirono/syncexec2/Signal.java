package prirono.syncexec2;

/**
 * Something that is fired to tell its waiters that a condition holds.
 */
public interface Signal {
    void fire();
}
