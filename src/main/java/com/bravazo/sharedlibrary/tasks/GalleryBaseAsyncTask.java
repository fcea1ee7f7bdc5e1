package com.bravazo.sharedlibrary.tasks;

/**
 * Loads full-size images (and the like) for the gallery, two at once so large bitmaps do not pile up in memory.
 */
public abstract class GalleryBaseAsyncTask<Params, Progress, Result> extends PooledAsyncTask<Params, Progress, Result> {
    private static final TaskPool sPool = new TaskPool("GalleryBaseAsyncTask", 2);

    protected GalleryBaseAsyncTask() {
        super(sPool);
    }

    /**
     * How many of these tasks run at once.
     */
    public static int getMaxThreads() {
        return sPool.getMaxThreads();
    }
}
