/*
 * Releases one examination slot for a name in a ProxyExaminer3. It decrements the owner's pending
 * count and the count in the queue at index, asserting the value the queue returns is positive,
 * then reruns scheduling.
 */
package prirono;

import prirono.collect.util.Bag;

public class ReleaseTask2 implements Runnable {
    final ProxyExaminer3 owner;
    private final String name;
    private final int index;

    ReleaseTask2(ProxyExaminer3 examiner, String name, int index) {
        this.owner = examiner;
        this.name = name;
        this.index = index;
    }

    @Override
    public void run() {
        final Bag counter = ProxyExaminer3.getPendingSet(owner);
        counter.decrement(name);
        Assert.check(ProxyExaminer3.getExamineQueues(owner)[index].decrement(name) > 0);
        // Runs after both counters change, so scheduling sees the released slot.
        ProxyExaminer3.runScheduleExamination(owner);
    }
}
