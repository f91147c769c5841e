/*
 * Orders two collections lexicographically: elements are compared pairwise in iteration order with
 * the supplied element comparator, and the first nonzero result decides.
 */
package prirono.collect.util;

public final class CollectionComparator implements ObjectComparator
{
   private final ObjectComparator elementComparator;

   public int compare(Object p1, Object p2)
   {
      IIterator iterator1 = ((Collection) p1).iterator();
      IIterator iterator2 = ((Collection) p2).iterator();

      int result;
      // Loops until a pair differs or one iterator ends; a collection that runs out first is
      // smaller, so [1,2] against [1,2,3] gives -1.
      do
      {
         if(!iterator1.hasNext2())
         {
            if(iterator2.hasNext2())
               result = -1;
            else
               result = 0;
            break;
         }
         
         else if(!iterator2.hasNext2())
         {
            result=1;
            break;
         }
         else
         {
           result= elementComparator.compare(iterator1.next(), iterator2.next());
         }
      }while(result == 0 );
      
      return(result);
   }

   public CollectionComparator(ObjectComparator elementComparator)
   {
       this.elementComparator = elementComparator;
   }
}
