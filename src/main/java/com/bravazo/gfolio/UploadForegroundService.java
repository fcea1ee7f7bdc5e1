package com.bravazo.gfolio;

import android.app.Notification;
import android.content.Context;

/**
 * ForegroundService for uploads: its own service (and manifest entry), so an upload and a sync
 * can each hold the foreground.
 */
public class UploadForegroundService extends ForegroundService
{
	private static final Slot SLOT = new Slot();

	public static void startService(Context context, int id, Notification notification)
	{
		start(SLOT, UploadForegroundService.class, context, id, notification);
	}

	public static void stopService()
	{
		stop(SLOT);
	}

	@Override
	Slot slot()
	{
		return SLOT;
	}
}
