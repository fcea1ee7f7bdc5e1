package com.bravazo.sharedlibrary.tasks;

import android.os.AsyncTask;

/**
 * Loads thumbnails from the service or this device, as many at once as the device has cores, between 2 and 4.
 */
public abstract class ThumbBaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> implements ICancelTask {
    private static final TaskPool sPool = new TaskPool("ThumbBaseAsyncTask", Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors())));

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
     * Starts the task on this kind's threads.
     */
    @Override
    public void execute() {
        sPool.execute(this);
    }

    @Override
    public boolean runIfNotCancelled(Runnable runnable) {
        if (isCancelled())
            return false;
        runnable.run();
        return true;
    }

    @Override
    protected abstract Result doInBackground(Params... params);
}
