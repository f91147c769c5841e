/*
 * Declares a channel that reports an available count and accepts writes of a byte array with an
 * int argument.
 */
package prirono;

public abstract interface ByteChannel
{
    public abstract int available();

    public abstract void write(byte[] bytes, int i);
}
