package com.bravazo.sharedlibrary.tasks;

/**
 * Loads thumbnails from a media server, two at once; small servers answer few requests in parallel.
 */
public abstract class DLNAThumbBaseAsyncTask<Params, Progress, Result> extends PooledAsyncTask<Params, Progress, Result> {
    private static final TaskPool sPool = new TaskPool("DLNAThumbBaseAsyncTask", 2);

    protected DLNAThumbBaseAsyncTask() {
        super(sPool);
    }

    /**
     * How many of these tasks run at once.
     */
    public static int getMaxThreads() {
        return sPool.getMaxThreads();
    }
}
