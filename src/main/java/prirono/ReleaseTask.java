/*
 * Releases one pending examination for a name: the name is decremented in the examiner's pending
 * set and in its queue at index, and then further examinations are scheduled.
 */
package prirono;

public class ReleaseTask
    implements Runnable
{
    final ProxyExaminer3 owner;
    private final String name;
    private final int index;

    @Override
    public void run()
    {
        ProxyExaminer3.getPendingSet(owner).decrement(name);
        ProxyExaminer3.getExamineQueues(owner)[index].decrement(name);
        ProxyExaminer3.runScheduleExamination(owner);
    }

    ReleaseTask(ProxyExaminer3 examiner, String name, int index)
    {
        owner = examiner;
        this.name = name;
        this.index = index;
    }
}
