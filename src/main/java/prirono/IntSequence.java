package prirono;

public class IntSequence implements Sized 
 {
  private final int step;
  int next,remaining;

  /**
   * Returns the next value of the sequence, or -1 when it is used up.
   */
  @Override
public int size()
   {
    // Each call uses up one value. For example, (5,3,2) yields 5, 7, 9 and then -1 from then on.
    final int result;
    if (remaining==0)
     {
      result=-1;
     }
    else
     {
      remaining--;
      result=next;
      next+=step;
     }
    return result;
   }

  IntSequence(final int first,final int total,final int stride)
   {
    step=stride;
    next=first;
    remaining=total;
   }
 }
