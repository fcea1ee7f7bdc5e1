package com.bravazo.sharedlibrary.tasks;

import android.os.AsyncTask;

/**
 * Loads thumbnails from a network share, two at once so the share is not flooded with connections.
 */
public abstract class SMBThumbBaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> implements ICancelTask {
    private static final TaskPool sPool = new TaskPool("SMBThumbBaseAsyncTask", 2);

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
