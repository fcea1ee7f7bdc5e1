package com.bravazo.sharedlibrary.tasks;

import android.os.AsyncTask;

/**
 * Loads full-size images (and the like) for the gallery, two at once so large bitmaps do not pile up in memory.
 */
public abstract class GalleryBaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> implements ICancelTask {
    private static final TaskPool sPool = new TaskPool("GalleryBaseAsyncTask", 2);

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
