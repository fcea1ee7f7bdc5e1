package com.bravazo.sharedlibrary.tasks;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The threads of one kind of task: at most maxThreads run at once and the rest wait in order.
 * restart cancels the waiting ones, which then never run.
 */
final class TaskPool {
    private final int mMaxThreads;
    private final ThreadPoolExecutor mExecutor;

    TaskPool(final String name, int maxThreads) {
        mMaxThreads = maxThreads;
        mExecutor = new ThreadPoolExecutor(maxThreads, maxThreads, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    private final AtomicInteger mCount = new AtomicInteger();

                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread thread = new Thread(runnable, name + " #" + mCount.incrementAndGet());
                        thread.setPriority(Thread.NORM_PRIORITY - 1);
                        return thread;
                    }
                });
        mExecutor.allowCoreThreadTimeOut(true);
    }

    int getMaxThreads() {
        return mMaxThreads;
    }

    /**
     * Starts the task on this pool's threads (from the main thread, as AsyncTask needs).
     */
    <P> void execute(final AsyncTask<P, ?, ?> task) {
        task.executeOnExecutor(new Executor() {
            @Override
            public void execute(Runnable work) {
                mExecutor.execute(new Queued(task, work));
            }
        });
    }

    /**
     * Cancels every task still waiting for a thread; running ones go on.
     */
    void restart() {
        List<Runnable> waiting = new ArrayList<Runnable>();
        mExecutor.getQueue().drainTo(waiting);
        for (Runnable runnable : waiting) {
            if (runnable instanceof Queued)
                ((Queued) runnable).mTask.cancel(false);
        }
    }

    private static final class Queued implements Runnable {
        private final AsyncTask<?, ?, ?> mTask;
        private final Runnable mWork;

        Queued(AsyncTask<?, ?, ?> task, Runnable work) {
            mTask = task;
            mWork = work;
        }

        @Override
        public void run() {
            mWork.run();
        }
    }
}
