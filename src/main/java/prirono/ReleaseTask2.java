package prirono;

public class ReleaseTask2 implements Runnable {
    final ProxyExaminer owner;
    private final String name;
    private final int index;

    ReleaseTask2(ProxyExaminer examiner, String name, int index) {
        this.owner = examiner;
        this.name = name;
        this.index = index;
    }

    @Override
    public void run() {
        final AllowanceCounter counter = ProxyExaminer.getCounter(owner);
        counter.remove(name);
        // The indexed counter must report a positive removal for this name. The owner is refreshed
        // only after both removals.
        Assert.check(ProxyExaminer.getCounters(owner)[index].remove(name) > 0);
        ProxyExaminer.refresh(owner);
    }
}
