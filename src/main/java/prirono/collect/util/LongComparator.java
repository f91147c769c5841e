/*
 * Compares Long objects by value, with null sorting before any value and identical references
 * equal.
 */
package prirono.collect.util;

public class LongComparator implements ObjectComparator
{
    public int compare(Object p1, Object p2)
    {
         return (p1 == p2 ? 0  : (p1 == null ?  -1 : (p2 == null ? 1 :
                        Comparators.compareLongs(((Long) p1).longValue(), ((Long)   p2).longValue() ))));
    }

    LongComparator()
    {
    }
}
