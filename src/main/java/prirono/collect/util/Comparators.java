/*
 * Holds shared comparator instances and static helpers that return negative, zero or positive
 * results; the helpers are called by the comparator classes such as IntegerComparator,
 * LongComparator and ToStringComparator.
 */
package prirono.collect.util;

import prirono.util.UnsignedInts;

public final class Comparators
{
    public static final ObjectComparator INTEGER = new IntegerComparator();
    
    public static final ObjectComparator LONG = new LongComparator();
    
    public static final ObjectComparator STRING = new ObjectStringComparator();
    
    public static final ObjectComparator CASE_INSENSITIVE = new ToStringComparator();
    
    public static final ObjectComparator UNDERSCORE = new CharSegmentComparator('_');
    
   
    /**
     * The same reference, including two nulls, gives 0, and null sorts first. Characters match
     * when their lower-case forms are equal; otherwise their upper-case forms are compared and the
     * difference returned, so "abc" against "ABD" gives 'C' - 'D' = -1. If the shared prefix
     * matches, the length difference decides, so "ab" against "AbC" gives -1.
     */
    public static final int compareIgnoreCase(String str1, String str2)
    {
       int result = 0;
       if(str1 != str2)
       {
          if(str1 == null)
             result = -1;
          else if(str2 == null)
             result = 1;
          else
          {
            int len = Math.min(str1.length(), str2.length());
            for(int i = 0; i<len; i++)
            {
               char char1= str1.charAt(i);
               char char2= str2.charAt(i);
               if(char1 != char2)
               {
                   if(Character.toLowerCase(char1) != Character.toLowerCase(char2))
                     {
                        char1 = Character.toUpperCase(char1);
                        char2 = Character.toUpperCase(char2);

                        if(char1 != char2)
                        {
                           result = (int) char1 - (int) char2;
                           break;
                        }
                    }
               }
            }
            
            if(result == 0)
               result = str1.length() - str2.length();
          }
       }
       
       return(result);
    }
    
    /**
     * Returns only -1, 0 or 1 by comparison, so no subtraction can overflow.
     */
    public static int compareLongs(long a1, long a2)
    {
       return(a1 < a2 ? -1 : (a1 > a2 ? 1 : 0));
    }
    
     public static int compareInts(int i1, int i2)
    {
       return(i1 < i2 ? -1 : (i1 > i2 ? 1 : 0));
    }
     
     
      /**
       * Tests UnsignedInts.lessThanUnsigned in both directions and gives 0 when neither argument
       * is less.
       */
      public static int compareUnsigned(int i1, int i2)
    {
       return(UnsignedInts.lessThanUnsigned(i1, i2) ? -1 : (UnsignedInts.lessThanUnsigned(i2, i1) ? 1 : 0));
    }
     
}
