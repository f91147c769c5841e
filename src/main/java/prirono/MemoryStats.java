package prirono;

/**
 * Numbered statistics, each with a name, a value and the format flags that QuantityFormat takes.
 */
public interface MemoryStats
{
    String prefix();
    int count();
    String name(int stat);
    long value(int stat);
    long flags(int stat);
}
