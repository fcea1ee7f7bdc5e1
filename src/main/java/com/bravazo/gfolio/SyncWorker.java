package com.bravazo.gfolio;

import android.content.Context;
import android.os.Build;

/**
 * Schedules the background sync. The scheduling itself is SyncServiceJob's (JobScheduler jobs
 * for auto offline and instant upload); this hands on to it.
 */
public class SyncWorker
{
	public static void schedule(Context context)
	{
		SyncServiceJob.schedule(context);
	}

	/**
	 * True from Android 12 (API 31) on. There an app in the background may not start a foreground
	 * service, so SyncService only posts its notification.
	 */
	public static boolean api31()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
	}
}
