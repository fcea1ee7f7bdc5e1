/*
 * Exercises CustomAsyncTask's cancellation path with a task whose background work blocks on a
 * latch. The test waits until the worker has started, cancels it and releases the latch. It then
 * pumps the main looper until the task reports FINISHED, and checks which callbacks ran and with
 * what value.
 */
package com.bravazo.gfolio.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A cancelled task still reaches onPostExecute (so progress can be stopped), but with no result,
 * and after cancel nothing runs through runIfNotCancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomAsyncTaskTest {

    static class Task extends CustomAsyncTask<Object, Void, String> {
        /**
         * started tells the test the worker is inside doInBackground, so cancel hits a running
         * task; release keeps the worker there until the test lets it go.
         */
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        /**
         * Preset to a non-null marker, so a null after finishing shows that onPostExecute ran and
         * was given a null result.
         */
        String delivered = "none";
        boolean cancelledInPost;
        boolean onCancelledCalled;

        @Override
        protected String doInBackground(Object... params) {
            started.countDown();
            try {
                // The wait is bounded so the test cannot hang; an interrupt ends it early, and the
                // method still returns normally.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // cancel(true) interrupts the worker
            }
            return "result";
        }

        @Override
        protected void onPostExecute(String result) {
            delivered = result;
            cancelledInPost = isCancelled();
        }

        @Override
        protected void onCancelled() {
            onCancelledCalled = true;
        }
    }

    private static void finish(Task task) throws InterruptedException {
        // Main-thread callbacks run only when the shadowed main looper is idled, so it is idled in
        // rounds: up to 500 rounds of 10 ms, about 5 seconds, before the status assertion fails.
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    @Test
    public void cancelledTaskGetsOnPostExecuteWithoutResult() throws Exception {
        Task task = new Task();
        task.execute();
        assertTrue(task.started.await(5, TimeUnit.SECONDS));
        // Cancelling while the worker is blocked must return true; releasing the latch afterwards
        // lets doInBackground return even if the interrupt was missed.
        assertTrue(task.cancel(true));
        task.release.countDown();
        finish(task);
        assertNull(task.delivered);
        assertTrue(task.cancelledInPost);
        assertTrue(task.onCancelledCalled);

        final boolean[] ran = {false};
        // After cancel, runIfNotCancelled reports false and never invokes the lambda; the
        // one-element array gives the lambda a flag it can write.
        assertFalse(task.runIfNotCancelled(() -> ran[0] = true));
        assertFalse(ran[0]);
    }
}
