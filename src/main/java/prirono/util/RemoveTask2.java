/*
 * A deferred task that removes a given value from a RemovableQueue when run. Its toString names
 * the queue and the value.
 */
package prirono.util;

public class RemoveTask2 implements Runnable
{
  private final prirono.collect.util.RemovableQueue queue;
  private final Object value;

  RemoveTask2(prirono.collect.util.RemovableQueue queue, Object value)
  {
    this.queue=queue;
    this.value=value;
  }

  @Override public void run()
  {
    queue.remove(value);
  }

  @Override public String toString()
  {
    return "arRemove in "+queue+" with "+value;
  }
}
