/*
 * Stands in for the AppLock implementation of the Lollipin PIN-lock library, which no registry
 * serves. The last-active time lives in the default shared preferences under LAST_ACTIVE_MILLIS
 * (the app zeroes it there to lock at start); the PIN is kept salted and SHA-256 hashed.
 */
package com.github.omadahealth.lollipin.lib.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

class AppLockImpl<T extends AppLockActivity> extends AppLock
{
	static final String LAST_ACTIVE_MILLIS = "LAST_ACTIVE_MILLIS";
	private static final String PASSCODE = "PASSCODE";
	private static final String PASSCODE_SALT = "PASSCODE_SALT";

	private final Context mContext;
	private final Class<T> mActivityClass;
	private long mTimeout;
	private boolean mOnlyBackgroundTimeout = false;
	private int mLogoId = 0;

	AppLockImpl(Context context, Class<T> activityClass)
	{
		Context app = context.getApplicationContext();
		mContext = app != null ? app : context;
		mActivityClass = activityClass;
	}

	private SharedPreferences prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	@Override
	public void setTimeout(long timeout)
	{
		mTimeout = timeout;
	}

	@Override
	public void setOnlyBackgroundTimeout(boolean onlyBackgroundTimeout)
	{
		mOnlyBackgroundTimeout = onlyBackgroundTimeout;
	}

	@Override
	public void setLogoId(int logoId)
	{
		mLogoId = logoId;
	}

	int getLogoId()
	{
		return mLogoId;
	}

	@Override
	public void setLastActiveMillis()
	{
		prefs().edit().putLong(LAST_ACTIVE_MILLIS, System.currentTimeMillis()).apply();
	}

	boolean isPasscodeSet()
	{
		return prefs().getString(PASSCODE, null) != null;
	}

	void setPasscode(String passcode)
	{
		byte[] saltBytes = new byte[16];
		new SecureRandom().nextBytes(saltBytes);
		String salt = hex(saltBytes);
		prefs().edit().putString(PASSCODE_SALT, salt).putString(PASSCODE, hash(salt, passcode)).apply();
	}

	boolean checkPasscode(String passcode)
	{
		String stored = prefs().getString(PASSCODE, null);
		String salt = prefs().getString(PASSCODE_SALT, "");
		return stored != null && passcode != null && MessageDigest.isEqual(
			stored.getBytes(StandardCharsets.US_ASCII), hash(salt, passcode).getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * True once more than the timeout has passed since the last recorded activity. The PIN
	 * screen itself never locks.
	 */
	private boolean shouldLock(Activity activity)
	{
		if (activity instanceof AppLockActivity)
			return false;
		long lastActive = prefs().getLong(LAST_ACTIVE_MILLIS, 0);
		return System.currentTimeMillis() - lastActive > mTimeout;
	}

	private void lock(Activity activity)
	{
		Intent intent = new Intent(activity, mActivityClass);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(intent);
	}

	@Override
	public void onActivityResumed(Activity activity)
	{
		if (shouldLock(activity))
			lock(activity);
	}

	@Override
	public void onActivityPaused(Activity activity)
	{
		if (!(activity instanceof AppLockActivity))
			setLastActiveMillis();
	}

	@Override
	public void onActivityUserInteraction(Activity activity)
	{
		// With only-background timeout the time in the foreground never counts, so a touch
		// changes nothing: leaving the app (onPause) records the time.
		if (mOnlyBackgroundTimeout || activity instanceof AppLockActivity)
			return;
		if (shouldLock(activity))
			lock(activity);
		else
			setLastActiveMillis();
	}

	private static String hash(String salt, String passcode)
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(salt.getBytes(StandardCharsets.UTF_8));
			return hex(digest.digest(passcode.getBytes(StandardCharsets.UTF_8)));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}
}
