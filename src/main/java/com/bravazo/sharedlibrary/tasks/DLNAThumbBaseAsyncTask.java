package com.bravazo.sharedlibrary.tasks;

import android.os.AsyncTask;

/**
 * Loads thumbnails from a media server, two at once; small servers answer few requests in parallel.
 */
public abstract class DLNAThumbBaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> implements ICancelTask {
    private static final TaskPool sPool = new TaskPool("DLNAThumbBaseAsyncTask", 2);

    /**
     * How many of these tasks run at once.
     */
    public static int getMaxThreads() {
        return sPool.getMaxThreads();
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
