package prirono;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Hands the messages queued in its source to its listener, one at a time, while its socket is
 * open. ReceiveLoopTask drains the source this way.
 */
public class Receiver {
    PacketBase socket;

    private final ConcurrentLinkedQueue source = new ConcurrentLinkedQueue();

    private final ReceiverListener listener;

    public Receiver(PacketBase socket, ReceiverListener listener) {
        this.socket = socket;
        this.listener = listener;
    }

    /**
     * Delivers one polled message; false when there was none, so the loop stops. The source is
     * polled without blocking, so wait only tells whether the caller may block (it never does here).
     */
    boolean receiveNext(boolean wait, Object message) {
        if (message == null) {
            return false;
        }
        listener.onReceive((EmptyMarker) message);
        return true;
    }

    static ConcurrentLinkedQueue getSource(Receiver receiver) {
        return receiver.source;
    }
}
