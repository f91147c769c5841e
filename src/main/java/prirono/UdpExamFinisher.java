package prirono;

/**
 * Runs when a UdpExamOperation finishes: stops the probe sockets it opened.
 */
final class UdpExamFinisher implements Runnable {
    private final UdpExamOperation operation;

    UdpExamFinisher(UdpExamOperation operation) {
        this.operation = operation;
    }

    @Override
    public void run() {
        for (DatagramSocketBase socket : UdpExamOperation.getSockets(operation)) {
            if (socket != null)
                socket.requestStop();
        }
    }
}
