package com.bravazo.gfolio.tasks;

import android.os.AsyncTask;

import com.bravazo.gfolio.Constants;
import com.bravazo.sharedlibrary.tasks.ICancelTask;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the album cover loaders. They run on their own pool, so covers never wait behind the
 * thumbnail or gallery loads. The constructor has no side effects: a task may be built and run
 * inline on another task's thread without ever being executed.
 */
public abstract class AlbumBaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> implements ICancelTask
{
	private static ThreadPoolExecutor sExecutor = null;

	public AlbumBaseAsyncTask()
	{
	}

	/**
	 * Creates the cover pool on first use and returns its size.
	 */
	public static synchronized int getMaxThreads()
	{
		if (sExecutor == null)
		{
			sExecutor = new ThreadPoolExecutor(Constants.ASYNC_THREADPOOL_SIZE, Constants.ASYNC_THREADPOOL_SIZE, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory()
			{
				private final AtomicInteger mCount = new AtomicInteger(1);

				public Thread newThread(Runnable r)
				{
					return new Thread(r, "AlbumBaseAsyncTask #" + mCount.getAndIncrement());
				}
			});
			// Idle threads end after a second, so the pool costs nothing between screens.
			sExecutor.allowCoreThreadTimeOut(true);
		}
		return sExecutor.getMaximumPoolSize();
	}

	@Override
	public void execute()
	{
		getMaxThreads();
		executeOnExecutor(sExecutor);
	}
}
