/*
 * Declares a single size accessor that returns an int.
 */
package prirono;

public abstract interface Sized
{
    public abstract int size();
}
