package com.bravazo.sharedlibrary.tasks;

import android.os.AsyncTask;

/**
 * The threads that load thumbnails from a network share, two at once so the share is not flooded with connections.
 */
public final class SMBThumbBaseAsyncTask {
    private static final TaskPool sPool = new TaskPool("SMBThumbBaseAsyncTask", 2);

    private SMBThumbBaseAsyncTask() {
    }

    /**
     * How many of these tasks run at once.
     */
    public static int getMaxThreads() {
        return sPool.getMaxThreads();
    }

    /**
     * Cancels the tasks still waiting to start, e.g. the thumbnails of a list that is being left.
     */
    public static void restart() {
        sPool.restart();
    }

    /**
     * Starts the task on these threads.
     */
    public static void start(AsyncTask<?, ?, ?> task) {
        sPool.execute(task);
    }
}
