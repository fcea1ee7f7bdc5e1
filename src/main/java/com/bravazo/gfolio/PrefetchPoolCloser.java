/*
 * Shuts an executor down and blocks until it has terminated, waiting again in one-day slices; the
 * first interrupt escalates to shutdownNow, and the thread's interrupt flag is restored once
 * waiting ends. The common ForkJoinPool is skipped above API 23.
 */
package com.bravazo.gfolio;

import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

final class PrefetchPoolCloser
{
	static void close(ExecutorService pool)
	{
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && pool == ForkJoinPool.commonPool())
			return;
		
		boolean terminated = pool.isTerminated();
		if (!terminated)
		{
			pool.shutdown();
			boolean interrupted = false;
			while (!terminated)
			{
				try
				{
					terminated = pool.awaitTermination(1, TimeUnit.DAYS);
				} 
				catch (InterruptedException e)
				{
					if (!interrupted)
					{
						pool.shutdownNow();
						interrupted = true;
					}
				}
			}
			if (interrupted)
				Thread.currentThread().interrupt();
					    
		}			
	}
}
