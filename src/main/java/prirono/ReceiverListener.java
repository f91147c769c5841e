package prirono;

/**
 * A callback that receives EmptyMarker messages.
 */
public interface ReceiverListener extends prirono.syncexec2.Callback {
    /**
     * Called with each EmptyMarker message that is received.
     */
    void onReceive(EmptyMarker message);
}
