/*
 * A Sized2 built from a magnitude that prints as its name alone.
 */
package prirono;

public final class NamedValue extends Sized2 {
    public final String name;

    public NamedValue(long magnitude, String name) {
        super(magnitude);
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
