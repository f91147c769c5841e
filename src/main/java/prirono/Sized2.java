package prirono;

/**
 * Base of the values sent to a MessageListener; each carries a magnitude.
 */
public abstract class Sized2 {
    public final long magnitude;

    protected Sized2(long magnitude) {
        this.magnitude = magnitude;
    }
}
