package com.github.omadahealth.lollipin.lib.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * With the app's settings (60 s, background time only), coming back shows the PIN screen only once
 * the timeout has passed since the app was last left; the PIN is checked against its stored hash.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppLockTimeoutTest
{
	public static class PinScreen extends AppLockActivity
	{
		@Override
		public void showForgotDialog()
		{
		}

		@Override
		public void onPinFailure(int attempts)
		{
		}

		@Override
		public void onPinSuccess(int attempts)
		{
		}
	}

	@Test
	public void locksAfterTheTimeoutNotBefore()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		@SuppressWarnings("unchecked")
		LockManager<PinScreen> lockManager = LockManager.getInstance();
		lockManager.enableAppLock(activity, PinScreen.class);
		AppLock lock = lockManager.getAppLock();
		lock.setTimeout(60000);
		lock.setOnlyBackgroundTimeout(true);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

		prefs.edit().putLong("LAST_ACTIVE_MILLIS", System.currentTimeMillis() - 59000).commit();
		lock.onActivityResumed(activity);
		assertNull(shadowOf(activity).getNextStartedActivity());

		prefs.edit().putLong("LAST_ACTIVE_MILLIS", System.currentTimeMillis() - 61000).commit();
		lock.onActivityResumed(activity);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(PinScreen.class.getName(), started.getComponent().getClassName());

		// Leaving the app records the time, so coming straight back doesn't lock.
		lock.onActivityPaused(activity);
		lock.onActivityResumed(activity);
		assertNull(shadowOf(activity).getNextStartedActivity());

		lock.setPasscode("1234");
		assertTrue(lock.checkPasscode("1234"));
		assertFalse(lock.checkPasscode("4321"));
		assertFalse(prefs.getAll().containsValue("1234"));
	}
}
