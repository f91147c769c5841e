package prirono;

/**
 * A database side of PairRegistry: its trackers write to buffer.
 */
public class ResettableComponent {
    final ConnectionObserver buffer;

    public ResettableComponent(ConnectionObserver buffer) {
        this.buffer = buffer;
    }
}
