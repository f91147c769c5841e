/*
 * Tests for the SyncTSComponent executor and for TimedOperation, which runs on it. Each test
 * creates its own component, calls scheduleSelf, and posts work with scheduleMT. Results are
 * written on the worker thread into synchronized lists or arrays, and the test thread reads them
 * only after a latch shows the work is done. The tests cover task order, timed tasks and their
 * cancellation, an operation's single shutdown and its completions, and how shutdown spreads
 * between attached parent and child operations.
 */
package prirono.syncexec2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import prirono.ConfigFactory;

/** The executor that carries the library: a component's worker runs posted tasks in order, timed tasks at their time. */
public class ExecutorTest {

    @Test
    public void postedTasksRunInOrderOnTheWorkerAndTimedTasksAtTheirTime() throws Exception {
        // Each test uses its own component, and scheduleSelf is called before any task is posted.
        final SyncTSComponent component = SyncTSComponent.create(ConfigFactory.getDefault(), "test", 8);
        component.scheduleSelf();
        // The list is synchronized because the worker writes to it and the test thread reads it.
        final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch timed = new CountDownLatch(1);
        final long[] at = new long[2];
        // The first task records whether it runs on the worker thread, then schedules a task for
        // 100 ms later.
        component.scheduleMT(new Runnable() {
            public void run() {
                ran.add("first on worker " + component.isOnWorkingThread());
                at[0] = System.nanoTime();
                component.scheduleAfterDelay(100, new Runnable() {
                    public void run() {
                        at[1] = System.nanoTime();
                        ran.add("timed");
                        timed.countDown();
                    }
                });
            }
        });
        // Posted from the test thread. It runs before "timed" because the 100 ms delay has not
        // passed yet.
        component.scheduleMT(new Runnable() {
            public void run() { ran.add("second"); }
        });
        assertTrue(timed.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("first on worker true", "second", "timed"), ran);
        // The nanosecond difference is divided by 1,000,000 to get milliseconds. For example,
        // 101,000,000 ns becomes 101, which passes the check of at least 90.
        assertTrue((at[1] - at[0]) / 1000000 >= 90);
    }

    /** Runs the job on the component's worker and waits for it. */
    static void onWorker(SyncTSComponent component, final Runnable job) throws Exception {
        // The latch is counted down only after the job returns. If the job throws, the latch is
        // never counted and the assert fails after 5 s.
        final CountDownLatch done = new CountDownLatch(1);
        component.scheduleMT(new Runnable() {
            public void run() { job.run(); done.countDown(); }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /**
     * Builds a task that appends its label to the list and, if a latch is given, counts it down. A
     * null latch is skipped.
     */
    static Runnable note(final List<String> ran, final String what, final CountDownLatch latch) {
        return new Runnable() {
            public void run() { ran.add(what); if (latch != null) latch.countDown(); }
        };
    }

    @Test
    public void timedTasksRunByDueTimeAndACancelledOneNever() throws Exception {
        final SyncTSComponent component = SyncTSComponent.create(ConfigFactory.getDefault(), "timers", 8);
        component.scheduleSelf();
        final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch last = new CountDownLatch(1);
        final boolean[] removed = new boolean[2];
        // Timers are added in the order 200, 100, 50, 300 ms but must run by due time, giving 50,
        // 200, 300. The 100 ms one is removed before it comes due.
        onWorker(component, new Runnable() {
            public void run() {
                component.scheduleAfterDelay(200, note(ran, "200", null));
                Runnable cancelled = note(ran, "cancelled", null);
                component.scheduleAfterDelay(100, cancelled);
                component.scheduleAfterDelay(50, note(ran, "50", null));
                component.scheduleAfterDelay(300, note(ran, "300", last));
                // The first unschedule finds the task and returns true. The second returns false
                // because the task is already gone.
                removed[0] = component.unschedule(cancelled);
                removed[1] = component.unschedule(cancelled);
            }
        });
        // Waits for the 300 ms task, which is due last, so every other timer has had its chance to
        // run.
        assertTrue(last.await(5, TimeUnit.SECONDS));
        assertTrue(removed[0]);
        assertFalse(removed[1]);
        assertEquals(Arrays.asList("50", "200", "300"), ran);
    }

    /** An operation that records where onStart ran. */
    static final class Op extends TimedOperation {
        /**
         * Written on the worker in onStart and read only after onWorker's latch has passed.
         */
        boolean startedOnWorker;

        Op(SyncTSComponent component) {
            super(component);
        }

        @Override
        protected void onStart() {
            // component is the field inherited from TimedOperation, so this checks the thread that
            // start() ran onStart on.
            startedOnWorker = component.isOnWorkingThread();
        }
    }

    @Test
    public void operationEndsOnceRunsItsCompletionsOnceAndLateOnesAtOnce() throws Exception {
        final SyncTSComponent component = SyncTSComponent.create(ConfigFactory.getDefault(), "ops", 8);
        component.scheduleSelf();
        final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
        final Op op = new Op(component);
        final boolean[] results = new boolean[3];
        onWorker(component, new Runnable() {
            public void run() {
                op.start();
                op.addCompletion(note(ran, "completion", null));
                // Only the first shutdown takes effect: it returns true and sets the status to
                // 65000. The second returns false and leaves 65000 in place.
                results[0] = op.shutdownWithCode(65000);
                results[1] = op.shutdownWithCode(40001);
                // A completion added after shutdown runs at once, before addCompletion returns
                // false, which is why "late" precedes "late added false".
                ran.add("late added " + op.addCompletion(note(ran, "late", null)));
            }
        });
        assertTrue(op.startedOnWorker);
        assertTrue(op.hasStarted());
        assertTrue(results[0]);
        assertFalse(results[1]);
        assertEquals(65000, op.getStatusCode());
        assertTrue(op.isShutdownComplete());
        assertEquals(Arrays.asList("completion", "late", "late added false"), ran);
    }

    @Test
    public void essentialChildFailingTakesItsParentDownButOneEndingOkDoesNot() throws Exception {
        final SyncTSComponent component = SyncTSComponent.create(ConfigFactory.getDefault(), "children", 8);
        component.scheduleSelf();
        // Three parent-child pairs. Each shows one way shutdown spreads, or does not spread,
        // across an attached child.
        final Op failed = new Op(component), failing = new Op(component);
        final Op kept = new Op(component), finished = new Op(component);
        final Op stopped = new Op(component), orphan = new Op(component);
        onWorker(component, new Runnable() {
            public void run() {
                for (Op op : new Op[] {failed, failing, kept, finished, stopped, orphan})
                    op.start();
                // A child shut down with 65000 takes its parent down with the same code. A child
                // ending with 40001 leaves its parent running. A parent ending takes its child
                // down.
                failed.attachChild(failing);
                failing.shutdownWithCode(65000);
                kept.attachChild(finished);
                finished.shutdownWithCode(40001);
                stopped.attachChild(orphan);
                stopped.shutdownWithCode(65001);
            }
        });
        assertEquals(65000, failed.getStatusCode());
        assertTrue(failed.isShutdownComplete());
        // The child that ended with 40001 counts as done, while its parent is still running.
        assertTrue(finished.isDone());
        assertTrue(kept.isRunning());
        // A parent that ends takes its attached child down with it.
        assertTrue(orphan.isShutdown());
        assertTrue(stopped.isShutdownComplete());
    }
}
