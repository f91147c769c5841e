/*
 * Keeps a FIFO of QueueItems on one connection and turns their costs, completion times and
 * lateness into budgets, deadlines and rate estimates for the TaskBalancer. start5 must run first,
 * because enqueue, addCost and the timeout logic use the ScaledRateMath and startTime it sets.
 * Items leave through complete or the drain in onPrepare, both via removeItem, which keeps
 * pendingCount, pendingCost and item refs balanced. checkTimeouts runs after queue changes and
 * from timerTask.
 */
package prirono;

import prirono.syncexec2.RunnableComponent;
import prirono.syncexec2.Status;
import prirono.syncexec2.StatusCodes;
import prirono.syncexec2.StatusFactory;

/**
 * A generic component representing a logical connection suitable for handling 
 * various types of work items.
 */
public abstract class WorkQueueConnection extends RunnableComponent
{
  /**
   * Both shutdown statuses use code 40125, the same code acquireRateControl shuts down with; only
   * their text differs.
   */
  private static final Status INACTIVE_CONNECTION = StatusFactory
      .createStatus(40125, "inactive connection");
  private static final Status LOST_INTEREST = StatusFactory.createStatus(
      40125, "All pending items lost interest");
  int stallCount;
  /**
   * Available budget
   */
  int budget;
  /**
   * Projected delay for new work: set by resetDeadline, raised by addCost on each enqueue, and
   * read by estimateCost.
   */
  private int deadlineOffset;
  boolean active;
  int itemsDone;
  /**
   * Ceiling on pendingCost above which resetDeadline withholds budget; it starts at manager.index
   * / 2 + 1 and grows with counted completions.
   */
  int costLimit;
  ScaledRateMath rateControl;
  private long startTime;
  /**
   * Singly linked through LayoutNode.next, with the oldest item at the head. cursor walks the
   * queue, placing each node after its predecessor.
   */
  private LayoutNode queueHead;
  private LayoutNode queueTail;
  private LayoutNode cursor;
  /**
   * Base of the timeout limits, raised by enqueue on an empty queue, by complete and by
   * updateWait.
   */
  int maxWait;
  int nextCheckTime;
  private NetworkStats stats;
  public NamedHolder handler = null;
  private int pendingCost = 0;
  /**
   * Pending items count
   */
  private int pendingCount = 0;
  int idleCycles = 8;
  /**
   * Ring buffers of recent bias values and completed costs
   */
  private final int[] sampleWaits = new int[20], sampleCosts = new int[20];
  /**
   * Current index in sampleWaits and sampleCosts. Negative numbers count down a warm-up period
   */
  private int sampleIndex = -10;
  private final Runnable timerTask = new ConnectionRunner(this);
  final TaskBalancer manager;
  public final BaseEstimator context;

  @Override
  protected void onPrepare()
  {
    component.unschedule(timerTask);
    if (rateControl != null)
    {
      if (pendingCount != 0)
      {
        onProgress(pendingCount, pendingCost);
        if (itemsDone == 0)
        {
          context.setActive(false);
        }
        Logger.logLevel((Object) (this + " shuts down (" + getStatusName() + ") with " + pendingCount + " pending items after " + itemsDone + " items done"),
            15, manager.name);
      }
      while (queueHead != null)
      {
        LayoutNode r = queueHead;
        QueueItem item = r.getItem();
        // Items not already rescheduled by a timeout are rescheduled now
        if (!r.placed)
        {
          item.capacity++;
          manager.reschedule(item);
        }
        // removeItem unlinks the head each time, so the loop ends once every node has passed
        // through manager.completeTask.
        removeItem(item, r);
      }
      if (pendingCount != 0)
      {
        Assert.logAssertion(false, "pendingCount is " + pendingCount);
      }
      if (pendingCost != 0)
      {
        Assert.logAssertion(false, "pendingCost is " + pendingCost);
      }
      manager.removeConnection(this);
    }
    else
    {
      Assert.checkAssertion(pendingCount == 0);
      Assert.checkAssertion(pendingCost == 0);
      Assert.checkAssertion(queueHead == null);
    }
    super.onPrepare();
  }

  protected abstract void handleItem(final QueueItem item);

  /**
   * {@inheritDoc}
   */
  @Override
  public abstract String toString();

  /**
   * @param handleNow
   *          if set, the item is handed to handleItem after it has been queued
   */
  final void enqueue(final QueueItem item, final boolean handleNow)
  {
    // rateControl must be set, since addCost dereferences it. The cost goes into budget and
    // deadlineOffset at once, so estimateCost sees the added load before the item completes.
    int cost = item.getSize(), now;
    boolean needCheck = true;
    active = true;
    budget += addCost(cost);
    stallCount = 0;
    now = elapsed();
    // The final timeout scan runs only when the queue was empty or its tail had already been
    // placed by a timeout.
    if (queueTail != null && !queueTail.placed)
    {
      needCheck = false;
    }
    if (queueTail == null)
    {
      updateMaxWait(rateControl.bias + now + rateControl.margin);
    }
    if (queueTail != null && queueTail.width == now)
    {
      idleCycles = 0;
    }
    else
    {
      idleCycles++;
    }
    advanceCursor();
    advanceCursor();
    // A node the item already owns with no connection is reused, and all its fields are reset
    // before it is placed after the tail.
    LayoutNode node = item.findOwner((WorkQueueConnection) null);
    if (node == null)
    {
      node = new QueueNode(item);
    }
    node.height = cost;
    node.width = now;
    node.parent = this;
    node.placed = false;
    node.place(queueTail);
    appendItem(node);
    pendingCost += cost;
    pendingCount++;
    if (stats != null)
    {
      updateStats();
    }
    item.refs++;
    if (handleNow)
    {
      handleItem(item);
    }
    if (needCheck)
    {
      checkTimeouts(now);
    }
  }

  private void removeItem(final QueueItem item, final LayoutNode node)
  {
    // Moving the cursor first keeps it off the node being unlinked.
    if (cursor == node)
    {
      advanceCursor();
    }
    unlinkItem(node);
    node.parent = null;
    pendingCost -= node.height;
    pendingCount--;
    item.refs--;
    manager.completeTask(item);
  }

  /**
   * Example: maxWait 2000, bias 300 and margin 200 give a starting limit of 3000. An item scaled
   * to 400 raises it to 3600, so at now 3500 an unplaced first item is not yet late and the timer
   * is armed for 3600.
   */
  private void checkTimeouts(final int now)
  {
    if (hasRunningStatus())
    {
      if (pendingCount != 0)
      {
        int maxMargin = Math.max(rateControl.bias, rateControl.margin), maxWaitValue = maxWait, nextCheck = Integer.MAX_VALUE, limit = maxWaitValue
            + Math.max(1000, maxMargin * 2);
        LayoutNode node = queueHead, prev = null;
        while (node != null)
        {
          QueueItem item = node.getItem();
          if (item.refs <= 0)
          {
            Assert.logAssertion(false, "Strange refcount for " + item);
          }
          int scaledSize;
          node.place(prev);
          if (cursor == prev)
          {
            cursor = node;
          }
          // The connection's own rate scales the size unless manager.weightBase exceeds half the
          // multiplier, in which case weightBase scales it.
          if(manager.weightBase<=rateControl.multiplier/2) {
            scaledSize = rateControl.scaleValue(item.getSize());
          } else {
            scaledSize = ScaledRateMath.multiplyShift(manager.weightBase,
                item.getSize());
          }
          // Each item widens the limit by 1.5 times its scaled size, rounded down in integer math,
          // so a scaled size of 7 adds 10.
          limit += scaledSize * 3/2;
          if (!node.placed)
          {
            // The scan stops at the first unplaced item that is not yet late; the items behind it
            // wait for the next timer run.
            if (now < limit)
            {
              nextCheck = Math.min(limit, nextCheck);
              break;
            }
            item.capacity++;
            node.placed = true;
            if (stats != null)
            {
              stats.timeouts.scheduleEvery(1L);
            }
            manager.reschedule(item);
          }
          if (node == queueHead)
          {
            // The head gets a stricter test. Once it is past both its right edge plus max(3000, 3
            // * maxMargin) and twice its scaled size plus maxWait, the connection is given up and
            // no timer is rearmed.
            nextCheck = Math.max(node.rightEdge() + Math.max(3000, maxMargin * 3),
                scaledSize*2 + maxWait);
            if (now >= nextCheck)
            {
              Logger.logLevel((Object) (item + " is very late (>"
                  + (now - node.width) + " ms) from " + this
                  + "; we shut down the connection"), 12, manager.name);
              component.enqueueReady(createRunnableFor(StatusCodes.TIMEOUT));
              return;
            }
          }
          prev = node;
          node = node.next;
        }
        if (nextCheck != Integer.MAX_VALUE)
        {
          component.scheduleAfterSlices(startTime + nextCheck, 100, timerTask);
        }
      }
      else
      {
        // On an idle queue the timer is just rearmed before nextCheckTime; after that, the
        // connection shuts down only if the manager has spare connections.
        if (now < nextCheckTime)
        {
          long checkTime = startTime + nextCheckTime;
          component.scheduleAfterSlices(checkTime, 5000, timerTask);
        }
        else
        {
          if (manager.hasSpareConnections())
          {
            Logger.logLevel((Object) (this + " shuts down due to inactivity"),
                15, manager.name);
            shutdownWith(INACTIVE_CONNECTION);
          }
          else
          {
            // If the threshold check fails, the connection rechecks every 60000 until 60000 past
            // nextCheckTime and then resets the estimate. If the check passes, no timer is armed
            // here.
            if (!rateControl.checkThreshold(0))
            {
              if (now < nextCheckTime + 60000)
              {
                component.scheduleAfterDelay(60000L, timerTask);
              }
              else
              {
                reset();
              }
            }
          }
        }
      }
    }
  }

  /**
   * An item not pending here is only logged, so a second completion is ignored. With countWork
   * false, the item goes back to manager.reschedule instead of being counted as done.
   */
  public final void complete(final QueueItem item, int cost, boolean countWork)
  {
    LayoutNode node = item.findOwner(this);
    if (node == null)
    {
      Logger.logLevel((Object) ("Attempt to complete non-pending " + item
          + " on " + this), 5, manager.name);
    }
    else
    {
      int now = elapsed();
      updateMaxWait(now);
      if (countWork)
      {
        // costLimit grows by twice the cost, to at least pendingCost, and stops growing once it
        // reaches 2^30.
        if (costLimit < 1073741824)
        {
          costLimit = Math.max(pendingCost, costLimit + cost * 2);
        }
        if (itemsDone == 0)
        {
          context.onSample(this);
        }
        itemsDone++;
        manager.markReady(item, cost);
      }
      else
      {
        manager.reschedule(item);
      }
      removeItem(item, node);
      // When close() left items queued under status 10002, the last completion triggers the 40120
      // shutdown that close uses on an empty queue.
      if (statusCode == 10002 && queueTail == null)
      {
        Logger.logLevel((Object) (this + " has completed its last work item and will shut down"), 15, manager.name);
        component.enqueueReady(createStatusRunnable(40120));
      } else {
        // node.width still holds the enqueue time, so adjust sees the time between enqueue and
        // now.
        rateControl.adjust(node.width, cost, now);
        updateRate(cost);
        context.result = null;
        if (pendingCount == 0)
        {
	      rateControl.setRate(now);
	      scheduleCheck(now);
        }
        else
        {
          advanceCursor();
          checkTimeouts(now);
        }
        manager.scheduleFlush();
      }
      if (stats != null)
      {
        stats.bandwidthEst.scheduleAt(rateControl.getPeriod());
        stats.latencyEst.scheduleAt(rateControl.bias);
        stats.noiseEst.scheduleAt(rateControl.margin);
        stats.runlength.scheduleAt(rateControl.phase);
        stats.doneBytes.scheduleEvery(cost);
        updateStats();
      }
    }
  }

  /**
   * Example: an estimate of 1200 at now 1000, with margin 100 and scaled manager.index 80, gives
   * subc 280, maxBudget 200 and budget -80. So budget may go negative while deadlineOffset stays
   * at bias + 200 + margin.
   */
  final void resetDeadline()
  {
    if (isRunning())
    {
      int now;
      advanceCursor();
      // Too much outstanding cost, or a head overdue by more than bias plus margin, replaces the
      // estimate with the large fixed values from clearEstimate.
      if (pendingCost > costLimit)
      {
        clearEstimate();
      }
      else
      {
        now = elapsed();
        int est, maxEst, newBudget;
        if (queueTail == null)
        {
          est = rateControl.computeLevel();
          maxEst = rateControl.floor;
        }
        else
        {
          est = queueTail.rightEdge();
          maxEst = queueTail.x;
        }
        if (stats != null)
        {
          stats.runlengthT.scheduleAt(now - maxEst);
        }
        if (queueHead != null && now > queueHead.rightEdge() + rateControl.bias + rateControl.margin)
        {
          clearEstimate();
        }
        else
        {
          int subc = 0, maxBudget;
          // A tail placed within 10000 of now reserves up to 500 of the budget; an older one
          // instead lengthens the estimate by 50.
          if (now - maxEst < 10000)
          {
            subc = Math.min(500, rateControl.margin * 2 + rateControl.scaleValue(manager.index));
          }
          else
          {
            est += 50;
          }
          maxBudget = Math.max(0, est - now);
          newBudget = maxBudget - subc;
          budget = newBudget;
          deadlineOffset = rateControl.bias + maxBudget + rateControl.margin * 1;
          if (rateControl.checkThreshold(pendingCount))
          {
            stallCount++;
          }
          else
          {
            stallCount = 0;
          }
        }
      }
    }
    else
    {
      clearEstimate();
    }
  }

  @Override
  protected final void onStarted()
  {
  }

  /**
   * The first 10 calls only warm up, and the tenth fills every slot with the current bias. After
   * that, each call compares the bias with the value stored 20 calls earlier, and a rise of at
   * least 100 raises the multiplier. Example: a rise of 200 over a summed cost of 2^20 gives
   * 819200, so the level becomes 1228800 plus the current multiplier.
   */
  private void updateRate(final int cost)
  {
    int delta, index;
    final int currentWait = rateControl.bias, precision = 100;
    if (sampleIndex < 0)
    {
      sampleIndex++;
      if (sampleIndex == 0)
      {
        index = 0;
        while (index < sampleWaits.length)
        {
          sampleWaits[index] = currentWait;
          index++;
        }
      }
      return;
    }
    else
    {
      delta = currentWait - sampleWaits[sampleIndex];
      sampleWaits[sampleIndex] = currentWait;
      sampleCosts[sampleIndex] = cost;
      if (--sampleIndex < 0)
      {
        sampleIndex = sampleWaits.length - 1;
      }
      if (delta < precision)
      {
        return;
      }
    }
    // Raise the multiplier when the bias grew noticeably relative to the recent costs
    {
      double newRate, currentRate = rateControl.multiplier;
      index = 0;
      int level, bytes = 0;
      while (index < sampleCosts.length)
      {
        bytes += sampleCosts[index];
        index++;
      }
      double expectedRate = (Math.pow(2.0, 32) * delta) / bytes;
      if (expectedRate > 1)
      {
        newRate = expectedRate * 3 / 2;
        level = (int) (newRate) + (int) (currentRate);
        if (level > currentRate && level < Integer.MAX_VALUE - 100)
        {
          rateControl.setLevel(level);
        }
      }
    }
  }

  /**
   * Only a paused connection (status 10006) resumes, after which a flush is scheduled on the
   * manager.
   */
  public final void resume()
  {
    if (statusCode == 10006)
    {
      swapStatus(10000);
      manager.scheduleFlush();
    }
  }

  /**
   * Expired items are ignored, and any live item that is not done keeps the connection. Example:
   * two expired items and one done item give count 1 and a LOST_INTEREST shutdown, while an empty
   * or all-expired queue returns false.
   */
  protected final boolean abandonIrrelevant()
  {
    if (!isShutdown())
    {
      int count = 0;
      LayoutNode entry = queueHead;
      while (entry != null)
      {
        QueueItem item = entry.getItem();
        if (!item.isExpired())
        {
          if (item.done)
          {
            count++;
          }
          else
          {
            return false;
          }
        }
        entry = entry.next;
      }
      if (count > 0)
      {
        Logger.logLevel((Object) (this + " shuts down because none of the " + count
            + " pending items are relevant"), 15, manager.name);
        shutdownWith(LOST_INTEREST);
        return true;
      }
      return false;
    }
    return true;
  }

  protected final void onProgress(int completed, int pendingBytes) {
    
  }
  
  public WorkQueueConnection(final BaseEstimator context)
  {
    super(context.balancer.component);
    manager = context.balancer;
    this.context = context;
  }

  /**
   * Finds the predecessor by walking from the head; a removed tail falls back to that predecessor,
   * or to null when it was also the head.
   */
  private void unlinkItem(final LayoutNode node)
  {
    LayoutNode ancestor;
    if (queueHead != node)
    {
      ancestor = queueHead;
      while (ancestor != null)
      {
        if (ancestor.next == node)
        {
          ancestor.next = node.next;
          break;
        }
        ancestor = ancestor.next;
      }
      Assert.logAssertion(ancestor != null);
    }
    else
    {
      queueHead = node.next;
      ancestor = null;
    }
    node.next = null;
    if (queueTail == node)
    {
      queueTail = ancestor;
    }
  }

  private void appendItem(final LayoutNode node)
  {
    Assert.checkAssertion(node.next == null);
    if (queueTail == null)
    {
      queueTail = node;
      queueHead = node;
    }
    else
    {
      queueTail.next = node;
      queueTail = node;
    }
  }

  /**
   * Shuts down at once when nothing is queued; otherwise the queued items are
   * completed first.
   */
  public final void close()
  {
    if (hasRunningStatus())
    {
      manager.activeCache = null;
      if (queueTail == null)
      {
        shutdownWithCode(40120);
      }
      else
      {
        swapStatus(10002);
      }
      budget = 3600000;
    }
  }

  public final boolean isStopping()
  {
    return isRunning() || statusCode == 10006;
  }

  /**
   * Outside running status it only marks the context active and reports true. Otherwise it starts
   * only if the manager is running and the context accepts this connection, setting rateControl
   * and startTime before registering the connection and arming the first idle check.
   */
  public final boolean start5()
  {
    boolean r = true;
    Assert.logAssertion(rateControl == null);
    if (!hasRunningStatus())
    {
      context.setActive(true);
    }
    else if (manager.hasRunningStatus() && context.accepts(this))
    {
      costLimit = manager.index / 2 + 1;
      swapStatus(10000);
      rateControl = context.takeResult();
      startTime = component.now();
      manager.addConnection(this);
      scheduleCheck(0);
    }
    else
    {
      Logger.logLevel((Object) (this + " is not needed right now; don't insert it"), 15, manager.name);
      r = false;
    }
    return r;
  }

  protected final void initStats(ScopedConnector con)
  {
    if (stats == null)
    {
      stats = new NetworkStats(con);
    }
  }

  final void checkIdle()
  {
    if (pendingCount == 0 && hasRunningStatus())
    {
      scheduleCheck(elapsed());
    }
  }

  private void updateMaxWait(final int time)
  {
    if (maxWait < time)
    {
      maxWait = time;
    }
  }

  public final void pause()
  {
    if (isRunning())
    {
      swapStatus(10006);
      budget = 3600000;
    }
  }

  private void updateStats()
  {
    stats.pendingBytes.scheduleAt(pendingCost);
    Assert.logAssertion(pendingCount >= 0);
    if (statusCode == 10002)
    {
      stats.pendingItems.scheduleAt(-1 - pendingCount);
    }
    else
    {
      stats.pendingItems.scheduleAt(pendingCount);
    }
    stats.singlets.scheduleAt(idleCycles);
  }

  /**
   * Example: base limit 20000, scaled manager.index 500, bias 300, context count 0 and now 1000
   * give a nextCheckTime of 20200.
   */
  private void scheduleCheck(final int now)
  {
    if (!isShutdown())
    {
      nextCheckTime = getBaseLimit()
          - rateControl.scaleValue(manager.index) - rateControl.bias
          + context.getCount() + now;
      long checkTime = startTime + nextCheckTime;
      component.scheduleAfterSlices(checkTime, 5000, timerTask);
    }
  }

  /**
   * When start5 refuses, the connection shuts down with 40125, and the returned rateControl may be
   * null.
   */
  public final ScaledRateMath acquireRateControl()
  {
    if (!start5())
    {
      shutdownWithCode(40125);
    }
    return rateControl;
  }

  /**
   * Hands the current estimate back to the context, takes a fresh one, and restarts the updateRate
   * warm-up.
   */
  private void reset()
  {
    context.acceptSample(rateControl);
    rateControl = context.takeResult();
    sampleIndex = -10;
    active = false;
  }

  /**
   * Example: a size scaled to 49 adds 50 to deadlineOffset and returns 50, so a cost that scales
   * to 0 still counts 1.
   */
  final int addCost(final int costValue)
  {
    int avgCost = rateControl.scaleValue(costValue);
    int totalCost = 1 + avgCost;
    deadlineOffset += totalCost;
    return totalCost;
  }

  /**
   * Past the tail, or with no cursor, the cursor wraps to the head and places it with no
   * predecessor.
   */
  private void advanceCursor()
  {
    if (cursor != null)
    {
      LayoutNode newCursor = cursor.next;
      if (newCursor != null)
      {
        newCursor.place(cursor);
        cursor = newCursor;
        return;
      }
    }
    cursor = queueHead;
    if (cursor != null)
    {
      cursor.place(null);
    }
  }

  private void clearEstimate()
  {
    stallCount = 0;
    deadlineOffset = 3600000;
    budget = 3600000;
  }

  final void updateWait(final long localStartTime)
  {
    long timeDelta = localStartTime - startTime;
    if (localStartTime > startTime)
    {
      updateMaxWait((int) timeDelta);
    }
  }

  protected int getBaseLimit()
  {
    return 20000;
  }

  final boolean canAccept(final QueueItem item)
  {
    return isStopping() && item.findOwner(this) == null;
  }

  static void checkTimeoutsFor(final WorkQueueConnection connection, final int now)
  {
    connection.checkTimeouts(now);
  }

  public final void complete(final QueueItem item)
  {
    complete(item, item.getSize(), true);
  }

  final int estimateCost(final int costToSend)
  {
    return deadlineOffset + rateControl.scaleValue(costToSend);
  }

  /**
   * Component time since startTime, cut to int; width, maxWait and nextCheckTime all use this
   * scale.
   */
  private int elapsed()
  {
    return (int) (component.now() - startTime);
  }

  static int elapsedOf(final WorkQueueConnection connection)
  {
    return connection.elapsed();
  }
}
