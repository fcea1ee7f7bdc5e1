package com.bravazo.sharedlibrary.tasks;

/**
 * A piece of background work that can be cancelled and checked for it.
 */
public interface ICancelTask {
    boolean isCancelled();

    boolean cancel(boolean mayInterruptIfRunning);

    void execute();

    /**
     * Runs the runnable on the calling thread only while the task is not cancelled; false when it
     * was not run.
     */
    default boolean runIfNotCancelled(Runnable runnable) {
        if (isCancelled())
            return false;
        runnable.run();
        return true;
    }
}
