package prirono;

/**
 * Hands the replies that reach the socket of one probed port back to its UdpExamOperation.
 */
final class ProbeReplyReceiver implements ResultListener {
    private final UdpExamOperation operation;
    private final int port;

    ProbeReplyReceiver(UdpExamOperation operation, int port) {
        this.operation = operation;
        this.port = port;
    }

    @Override
    public void onResult(ReceivedDatagram packet) {
        UdpExamOperation.dispatchPortResponse(operation, packet, port);
        packet.recycle();
    }
}
