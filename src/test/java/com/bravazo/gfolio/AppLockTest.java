package com.bravazo.gfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * With the "lock" setting on, Application's start enables the app lock: coming back to a screen
 * after more than its 60 s timeout shows SnapAppLockActivity, and not before.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest
{
	@Test
	public void locksAfterTheTimeoutNotBefore()
	{
		Application app = (Application) RuntimeEnvironment.getApplication();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putBoolean("lock", true).commit();
		app.onCreate();

		ActivityController<InfoActivity> screen = Robolectric.buildActivity(InfoActivity.class).setup();
		// The start zeroed the last active time, so the first screen is locked at once.
		assertEquals(SnapAppLockActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		screen.pause();
		prefs.edit().putLong("LAST_ACTIVE_MILLIS", System.currentTimeMillis() - 59000).commit();
		screen.resume();
		assertNull(shadowOf(app).getNextStartedActivity());

		screen.pause();
		prefs.edit().putLong("LAST_ACTIVE_MILLIS", System.currentTimeMillis() - 61000).commit();
		screen.resume();
		assertEquals(SnapAppLockActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
