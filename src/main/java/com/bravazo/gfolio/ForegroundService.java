package com.bravazo.gfolio;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * Holds the app in the foreground, showing SyncService's notification, while a sync runs (from
 * Android N SyncService does not go to the foreground itself). startService starts it or, when it
 * runs, shows the new notification; stopService ends it. UploadForegroundService does the same for
 * uploads.
 */
public class ForegroundService extends Service
{
	/** The state of one foreground service class: its running instance and notification. */
	static final class Slot
	{
		Service instance;
		int id;
		Notification notification;
		boolean wanted;
	}

	private static final Slot SLOT = new Slot();

	public static void startService(Context context, int id, Notification notification)
	{
		start(SLOT, ForegroundService.class, context, id, notification);
	}

	public static void stopService()
	{
		stop(SLOT);
	}

	Slot slot()
	{
		return SLOT;
	}

	static void start(Slot slot, Class<? extends Service> serviceClass, Context context, int id, Notification notification)
	{
		synchronized (slot)
		{
			slot.id = id;
			slot.notification = notification;
			slot.wanted = true;
			if (slot.instance != null)
			{
				slot.instance.startForeground(id, notification);
				return;
			}
		}
		Intent intent = new Intent(context, serviceClass);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			context.startForegroundService(intent);
		else
			context.startService(intent);
	}

	static void stop(Slot slot)
	{
		Service instance;
		synchronized (slot)
		{
			slot.wanted = false;
			instance = slot.instance;
			slot.instance = null;
		}
		if (instance != null)
		{
			instance.stopForeground(true);
			instance.stopSelf();
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		synchronized (slot())
		{
			slot().instance = this;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Slot slot = slot();
		boolean wanted;
		synchronized (slot)
		{
			wanted = slot.wanted;
			// A service started for the foreground must go there, even when stopService came first.
			if (slot.notification != null)
				startForeground(slot.id, slot.notification);
		}
		if (!wanted)
		{
			stopForeground(true);
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		synchronized (slot())
		{
			if (slot().instance == this)
				slot().instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
