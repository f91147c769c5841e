/*
 * Compares two Integer objects by value through Comparators.compareInts; other types fail the
 * cast.
 */
package prirono.collect.util;

public class IntegerComparator implements ObjectComparator
{
    public int compare(Object o1, Object o2)
    {
        return(Comparators.compareInts(((Integer) o1).intValue(), ((Integer)   o2).intValue() ));
    }

    IntegerComparator()
    {
    }
}
