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
 * Turned on in the display settings, the app lock shows SnapAppLockActivity when a screen comes
 * back after more than its 60 s timeout, and not before.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest
{
	@Test
	public void locksAfterTheTimeoutNotBefore()
	{
		Application app = (Application) RuntimeEnvironment.getApplication();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		SettingsDisplayActivity settings = Robolectric.buildActivity(SettingsDisplayActivity.class).setup().get();
		prefs.edit().putBoolean("lock", true).commit();
		settings.finish();

		ActivityController<InfoActivity> screen = Robolectric.buildActivity(InfoActivity.class).setup();
		// No last active time is stored yet, so the first screen is locked at once.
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
