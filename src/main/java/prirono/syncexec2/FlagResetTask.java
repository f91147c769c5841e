/*
 * Clears the owner's scheduled flag before calling ThrottledRunner.runNext, so runNext already
 * sees the owner as free to schedule again.
 */
package prirono.syncexec2;

public class FlagResetTask implements Runnable {
    final ThrottledRunner owner;

    FlagResetTask(final ThrottledRunner owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.scheduled = false;
        ThrottledRunner.runNext(owner);
    }
}
