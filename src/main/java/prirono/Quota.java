/*
 * Read-only view of a quota's count, size, limit and maximum.
 */
package prirono;

public interface Quota
{
    public int getCount(boolean lockCommit);
    public int getSize();
    public int getLimit();
    public int getMax();
}
