package prirono.syncexec2;

/**
 * An entry that a component queues for later handling.
 */
public interface TimerEntry extends Runnable {
}
