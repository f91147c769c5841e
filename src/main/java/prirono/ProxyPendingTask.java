package prirono;

/** Runs when the proxy examiner's owner has a new result pending: the active proxy follows it. */
final class ProxyPendingTask implements Runnable {
    final ProxyExaminer3 examiner;

    ProxyPendingTask(final ProxyExaminer3 examiner) {
        this.examiner = examiner;
    }

    @Override
    public void run() {
        ProxyExaminer3.runUpdateProxy(examiner);
    }
}
