package com.bravazo.sharedlibrary.tasks;

import android.os.AsyncTask;

/**
 * A task that runs on the threads of the pool its kind hands in.
 */
public abstract class PooledAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> implements ICancelTask {
    private final TaskPool mPool;

    PooledAsyncTask(TaskPool pool) {
        mPool = pool;
    }

    /**
     * Starts the task on its kind's threads.
     */
    @Override
    public void execute() {
        mPool.execute(this);
    }
}
