/*
 * Orders objects by their toString forms ignoring case via Comparators.compareIgnoreCase, with
 * null first.
 */
package prirono.collect.util;

public class ToStringComparator implements ObjectComparator
{
    public int compare(Object p1, Object p2)
    {
         return (p1 == p2 ? 0  : (p1 == null ?  -1 : (p2 == null ? 1  :  Comparators.compareIgnoreCase(p1.toString(), p2.toString()))));
    }

    ToStringComparator()
    {
    }
}
