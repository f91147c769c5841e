/*
 * Applies one directory answer for a key, unless the DirectoryLookup is shut down. A null value
 * reports flags through testFlag, with 40001 turned into 40029, when no answer is stored and
 * shouldIgnoreError agrees. A non-null value is stored, then triggers delivery if it is the first
 * answer, or onValueReceived when the status is 30001 and the node object has changed.
 */
package prirono;

public class RegistrationTask
   implements Runnable
{
   private final int flags;

   @Override
   public void run () {
      if (!owner.isShutdown()) {
         TimedXmlNode answer = (TimedXmlNode) DirectoryLookup.getResults(owner).get(key);
         if (null == value) {
            if (answer == null && owner.shouldIgnoreError(key, flags)) {
               DirectoryLookup.testFlag(owner, flags != 40001 ? flags : 40029);
            }
         } else {
            DirectoryLookup.storeAnswerFor(owner, key, value, false);
            if (answer == null) {
               DirectoryLookup.deliverAnswersFor(owner);
            } else if (owner.getStatusCode() == 30001
                    && answer.node != value.node) {
               owner.onValueReceived(key, value.node);
            }
         }
      }
   }
   private final String key;

   private final TimedXmlNode value;

   final DirectoryLookup owner;

   RegistrationTask (DirectoryLookup o, String k, TimedXmlNode v, int r) {
      owner = o;
      key = k;
      value = v;
      flags = r;
   }
}
