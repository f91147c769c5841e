/*
 * Orders maps by size, then by their key sets, then by their values in sorted key order, using the
 * two supplied comparators.
 */
package prirono.collect.util;

import prirono.util.ArraySort;

/** Compare keyed structures */
public final class MapComparator implements ObjectComparator
{
   private final ObjectComparator keyComparator, valueComparator;

    public MapComparator(ObjectComparator keyComparator, ObjectComparator valueComparator)
    {
         this.keyComparator = keyComparator;
         this.valueComparator = valueComparator;
    }

    public int compare(Object p1, Object p2)
    {
        int value;
        MapCollection strip1=(MapCollection)  p1 ;
        MapCollection strip2 = (MapCollection) p2 ;
        // A larger map is greater; the raw size difference is returned, not just its sign.
        int sizeDifference = strip1.size() - strip2.size();
        if(sizeDifference != 0)
        value = sizeDifference;
        else
        {
            if(strip1.isEmpty())
            {
                value=0;
            }
            else
            {
                Object keys1[] = strip1.keys();
                for(int i = 0; i<keys1.length; i++)
                {
                    // Finds the smallest key of the first map that the second lacks; if the second
                    // map has an unshared key smaller still, the first map is greater, otherwise
                    // smaller. With {a,c} against {a,b}, c is unshared and b is smaller, so the
                    // result is 1.
                    if(!strip2.containsKey(keys1[i]))
                    {
                       Object smallest = keys1[i];

                       for(int k = i+1; k<keys1.length; k++)
                       {
                           if(!strip2.containsKey(keys1[k]))
                           {
                              if(keyComparator.compare(keys1[k], smallest) < 0)
                                 smallest = keys1[k];
                           }
                        }

                       IIterator keyIterator = strip2.iterator_2();
                       while(keyIterator.hasNext2())
                       {
                           Object key = keyIterator.next();
                           if(!strip1.containsKey(key) && keyComparator.compare(key, smallest) < 0)
                           return(1);
                       }

                       return(-1);
                    }
                }


                // Reached only when every key of the first map is in the second; the keys are
                // sorted in place and values compared in that order until one differs.
                ArraySort.sort(keys1, keyComparator);
                value = 0;

                for(int i = 0; i<keys1.length; i++)
                {
                   if((value = valueComparator.compare(strip1.get(keys1[i]), strip2.get(keys1[i]) )) != 0)
                   break;
                }
            }
        }

        return(value);
    }

}
