package com.bravazo.sharedlibrary.tasks;

/**
 * Loads thumbnails from the service or this device, as many at once as the device has cores, between 2 and 4.
 */
public abstract class ThumbBaseAsyncTask<Params, Progress, Result> extends PooledAsyncTask<Params, Progress, Result> {
    private static final TaskPool sPool = new TaskPool("ThumbBaseAsyncTask", Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors())));

    protected ThumbBaseAsyncTask() {
        super(sPool);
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
}
