/*
 * Robolectric tests of the thread helpers. HandlerExecutor must run work on its looper's own
 * thread, the two factories must name threads as their tasks see them, and both factories must
 * reject a null name at construction. Tasks report back through single-slot blocking queues polled
 * with a ten-second limit, so a thread that never runs yields null and fails the assertion instead
 * of hanging.
 */
package com.google.android.gms.common.util.f0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.os.HandlerThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ThreadingTest {

    /** Starts a thread from the factory and returns the name its task saw. */
    private static String nameSeenByTask(ThreadFactory factory) throws InterruptedException {
        // An assertion inside the task would throw on the factory's thread, not the test's, so the
        // name is handed back through this queue.
        BlockingQueue<String> seen = new ArrayBlockingQueue<>(1);
        factory.newThread(() -> seen.add(Thread.currentThread().getName())).start();
        return seen.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void executorRunsTasksOnLooperThread() throws InterruptedException {
        HandlerThread thread = new HandlerThread("looper");
        thread.start();
        BlockingQueue<Thread> ran = new ArrayBlockingQueue<>(1);
        new HandlerExecutor(thread.getLooper()).execute(() -> ran.add(Thread.currentThread()));
        // The HandlerThread is itself the Thread that owns the looper, so the task's current
        // thread must be that same object.
        assertSame(thread, ran.poll(10, TimeUnit.SECONDS));
        // Quits the looper so its thread can end.
        thread.quit();
    }

    @Test
    public void fixedNameFactoryNamesEveryThreadAlike() throws InterruptedException {
        NamedThreadFactory factory = new NamedThreadFactory("worker");
        assertEquals("worker", nameSeenByTask(factory));
        assertEquals("worker", nameSeenByTask(factory));
        NullPointerException e = assertThrows(NullPointerException.class, () -> new NamedThreadFactory(null));
        assertEquals("Name must not be null", e.getMessage());
    }

    @Test
    public void numberingFactoryCountsPerFactory() throws InterruptedException {
        NumberedThreadFactory factory = new NumberedThreadFactory("io");
        assertEquals("io[0]", nameSeenByTask(factory));
        assertEquals("io[1]", nameSeenByTask(factory));
        // A new factory restarts its count at 0.
        assertEquals("io[0]", nameSeenByTask(new NumberedThreadFactory("io")));
        NullPointerException e = assertThrows(NullPointerException.class, () -> new NumberedThreadFactory(null));
        assertEquals("Name must not be null", e.getMessage());
    }
}
