/*
 * Orders objects by comparing their String.valueOf forms, with null before any object and
 * identical references equal.
 */
package prirono.collect.util;

public class ObjectStringComparator implements ObjectComparator
{
    public int compare(Object p1, Object p2)
    {
         return (p1 == p2 ? 0  : (p1 == null ?  -1 : (p2 == null ? 1 :
                        String.valueOf(p1).compareTo(String.valueOf(p2)))));
    }

    ObjectStringComparator()
    {
    }
}
