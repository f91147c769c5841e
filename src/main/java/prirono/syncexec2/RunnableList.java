/*
 * Runs its set of sync runnables at most once. Under the lock, the set's iterator is taken and the
 * field nulled, so later or concurrent calls return early. The runnables then run outside the
 * lock, in the set's iteration order.
 */
package prirono.syncexec2;

import prirono.Monitor;
import prirono.collect.util.HashArraySet;
import prirono.collect.util.IIterator;

public final class RunnableList extends Monitor implements SyncRunnable
{
  private HashArraySet runnables = new HashArraySet(4);

  @Override
  public void run()
  {
    IIterator runnablesIt;

    synchronized (this)
    {
      if (this.runnables == null)
      {
        return;
      }
      runnablesIt = this.runnables.nodeIterator();
      this.runnables = null;
    }

    while (runnablesIt.hasNext2())
    {
      ((SyncRunnable) runnablesIt.next()).run();
    }
  }

}
