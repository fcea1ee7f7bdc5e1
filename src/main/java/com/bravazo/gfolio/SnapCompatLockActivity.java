package com.bravazo.gfolio;

import android.app.Activity;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.github.omadahealth.lollipin.lib.managers.AppLock;
import com.github.omadahealth.lollipin.lib.managers.LockManager;

/**
 * AppCompat base of the screens that sit behind the app lock. While the pref "lock" is on (and
 * Application.enableLock has set the lock up), coming back after the timeout shows the PIN
 * screen; leaving the screen records the time for the timeout.
 */
public class SnapCompatLockActivity extends AppCompatActivity
{
	@Override
	protected void onResume()
	{
		super.onResume();
		lockResumed(this);
	}

	@Override
	protected void onPause()
	{
		lockPaused(this);
		super.onPause();
	}

	@Override
	public void onUserInteraction()
	{
		super.onUserInteraction();
		AppLock appLock = appLock(this);
		if (appLock != null)
			appLock.onActivityUserInteraction(this);
	}

	/**
	 * The lock, or null while the pref "lock" is off or no lock was enabled in this process.
	 */
	static AppLock appLock(Activity activity)
	{
		if (!PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("lock", false))
			return null;
		return LockManager.getInstance().getAppLock();
	}

	static void lockResumed(Activity activity)
	{
		AppLock appLock = appLock(activity);
		if (appLock != null)
			appLock.onActivityResumed(activity);
	}

	static void lockPaused(Activity activity)
	{
		AppLock appLock = appLock(activity);
		if (appLock != null)
			appLock.onActivityPaused(activity);
	}
}
