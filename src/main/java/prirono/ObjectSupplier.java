/*
 * A single source of objects, handed out by get with no arguments.
 */
package prirono;

public interface ObjectSupplier
{ public abstract Object get();
}
