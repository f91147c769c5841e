/*
 * Receives calls marking the start of a sleep with its initial wait, an idle phase, and the
 * sleep's end.
 */
package prirono;

public interface IdleTracker {
    void beginSleep(long initialWait);

    void beginIdle();

    void endSleep();
}
