/*
 * Starts getMaxThreads() + 2 thumbnail tasks that all block on one shared latch, so only the limit
 * can be running while the other two wait. Two counters record how many tasks are in
 * doInBackground at once and the highest such count. restart() must then cancel exactly the two
 * waiting tasks. Once the latch is released and the running tasks finish, the peak must still
 * equal the limit, which shows the cancelled tasks never ran.
 */
package com.bravazo.sharedlibrary.tasks;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A kind of task runs at most getMaxThreads() at once; restart() cancels the ones still
 * waiting and leaves the running ones alone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TaskBasesTest {
    /**
     * Static so every Thumb and the test see the same counts; atomic because tasks run on
     * background threads.
     */
    private static final AtomicInteger sRunning = new AtomicInteger();
    private static final AtomicInteger sPeak = new AtomicInteger();

    static class Thumb extends ThumbBaseAsyncTask<Object, Void, Object> {
        final CountDownLatch release;

        Thumb(CountDownLatch release) {
            this.release = release;
        }

        @Override
        protected Object doInBackground(Object... params) {
            int running = sRunning.incrementAndGet();
            // Raises sPeak to the current count without a lost update when tasks start together.
            sPeak.accumulateAndGet(running, Math::max);
            try {
                // Blocks until the test counts the latch down; the 10 s timeout ends the task even
                // if the test fails before releasing it.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // cancelled
            }
            sRunning.decrementAndGet();
            return null;
        }
    }

    @Test
    public void runsAtMostMaxThreadsAndRestartCancelsOnlyWaitingTasks() throws Exception {
        int max = ThumbBaseAsyncTask.getMaxThreads();
        CountDownLatch release = new CountDownLatch(1);
        List<Thumb> tasks = new ArrayList<Thumb>();
        for (int i = 0; i < max + 2; ++i) {
            Thumb task = new Thumb(release);
            tasks.add(task);
            task.execute();
        }
        // Polls up to 500 x 10 ms = 5 s for the limit to be reached; the extra 200 ms lets any
        // task beyond the limit start, which the asserts below would catch.
        for (int i = 0; i < 500 && sRunning.get() < max; ++i)
            Thread.sleep(10);
        Thread.sleep(200);
        assertEquals(max, sRunning.get());
        assertEquals(max, sPeak.get());

        ThumbBaseAsyncTask.restart();
        int cancelled = 0;
        for (Thumb task : tasks)
            cancelled += task.isCancelled() ? 1 : 0;
        // max + 2 tasks with max running leaves exactly 2 waiting, and only those may be
        // cancelled.
        assertEquals(2, cancelled);
        release.countDown();
        for (int i = 0; i < 500 && sRunning.get() > 0; ++i)
            Thread.sleep(10);
        // Extra margin after the count reaches 0, so that a cancelled task that wrongly started
        // would still show up in sPeak.
        Thread.sleep(100);
        // The cancelled ones never started.
        assertEquals(max, sPeak.get());
        assertEquals(0, sRunning.get());
    }
}
