/*
 * Stands in for com.github.omadahealth.lollipin.lib.managers.LockManager of the Lollipin PIN-lock
 * library, which no registry serves. Holds the one AppLock of the process. Called members only.
 */
package com.github.omadahealth.lollipin.lib.managers;

import android.content.Context;

public class LockManager<T extends AppLockActivity>
{
	private static LockManager sInstance;

	private AppLock mAppLock;

	@SuppressWarnings("rawtypes")
	public static synchronized LockManager getInstance()
	{
		if (sInstance == null)
			sInstance = new LockManager();
		return sInstance;
	}

	/**
	 * Turns the lock on; activityClass is the screen that asks for the PIN. A second call replaces
	 * the lock, so its settings start over from the defaults.
	 */
	public void enableAppLock(Context context, Class<T> activityClass)
	{
		mAppLock = new AppLockImpl<T>(context, activityClass);
	}

	/**
	 * The lock, or null while none is enabled.
	 */
	public AppLock getAppLock()
	{
		return mAppLock;
	}
}
