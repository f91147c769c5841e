package prirono;

/**
 * Posted to the proxy source after the examiner's listener: every proxy known so far has been
 * handed on, so the initial count is dropped; the callback runs once no examination is pending.
 */
final class ExamineTask implements Runnable {
    final TcpProxyExaminer owner;

    ExamineTask(final TcpProxyExaminer owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        final int left = TcpProxyExaminer.getRetryDelay(owner) - 1;
        TcpProxyExaminer.setRetryDelay(owner, left);
        if (left == 0 && !owner.isShutdown()) TcpProxyExaminer.getCallback(owner).schedule(0);
    }
}
