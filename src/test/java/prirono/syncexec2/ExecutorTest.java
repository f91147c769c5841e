package prirono.syncexec2;

import static org.junit.Assert.assertEquals;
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
        final SyncTSComponent component = SyncTSComponent.create(ConfigFactory.getDefault(), "test", 8);
        component.scheduleSelf();
        final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch timed = new CountDownLatch(1);
        final long[] at = new long[2];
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
        component.scheduleMT(new Runnable() {
            public void run() { ran.add("second"); }
        });
        assertTrue(timed.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("first on worker true", "second", "timed"), ran);
        assertTrue((at[1] - at[0]) / 1000000 >= 90);
    }
}
