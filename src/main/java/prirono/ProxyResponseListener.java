package prirono;

/**
 * Runs when the proxy response of a UdpExamOperation finishes: takes back the 1000 that was added
 * to the pending count while it ran, and ends the operation when nothing is left pending.
 */
final class ProxyResponseListener implements Runnable {

    private final UdpExamOperation operation;

    ProxyResponseListener(UdpExamOperation operation) {
        this.operation = operation;
    }

    @Override
    public void run() {
        int pending = UdpExamOperation.getPendingPorts(operation) - 1000;
        UdpExamOperation.setPendingPorts(operation, pending);
        if (pending <= 0) {
            UdpExamOperation.finishWith(operation, 40001);
        }
    }
}
