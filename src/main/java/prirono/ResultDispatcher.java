/*
 * When run, copies the result counter's setter into the owner if the result is done, and otherwise
 * stops the owner's counter.
 */
package prirono;

public class ResultDispatcher
   implements Runnable
{
   final StreamCounter owner;

   @Override
   public void run () {
      if (result.isDone()) {
         StreamCounter.setSetter(owner, StreamCounter.getSetter(result));
      } else {
         StreamCounter.stopCounterOf(owner);
      }
   }
   private final StreamCounter result;

   ResultDispatcher (StreamCounter o, StreamCounter r) {
      owner = o;
      result = r;
   }
}
