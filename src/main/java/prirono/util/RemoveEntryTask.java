/*
 * A deferred task that, when run, removes the given value under the given key from a
 * MultiValueMap. Its toString names the map, key and value.
 */
package prirono.util;

public class RemoveEntryTask implements Runnable
{
  private final prirono.collect.util.MultiValueMap queue;
  private final Object key, value;

  RemoveEntryTask(prirono.collect.util.MultiValueMap queue, Object key, Object value)
  {
    this.queue=queue;
    this.key=key;
    this.value=value;
  }

  @Override public void run()
  {
    queue.removeValue(key,value);
  }

  @Override public String toString()
  {
    return "arRemove in "+queue+" with "+key+" and "+value;
  }
}
