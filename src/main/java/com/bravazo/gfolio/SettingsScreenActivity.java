package com.bravazo.gfolio;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.github.omadahealth.lollipin.lib.managers.LockManager;

/**
 * The frame of the settings screens that SettingsActivity opens: the toolbar with its back
 * button, one preference screen, the app lock's time record and the screen-edge padding, as in
 * SettingsDLNAActivity.
 */
abstract class SettingsScreenActivity extends AppCompatPreferenceActivity
{
	private final int m_title;
	private final int m_preferences;

	SettingsScreenActivity(int title, int preferences)
	{
		m_title = title;
		m_preferences = preferences;
	}

	/**
	 * Runs once the preferences are added.
	 */
	void created()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		setTitle(m_title);
		setSupportActionBar((Toolbar) findViewById(R.id.actionbar));
		enableBackButton();
		addPreferencesFromResource(m_preferences);
		created();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return SnapCompatLockActivity.closeOnHome(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		// with the app lock on, the time the user left is recorded for the lock's timeout
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("lock", false))
		{
			LockManager lockManager = LockManager.getInstance();
			if (lockManager != null && lockManager.getAppLock() != null)
				lockManager.getAppLock().setLastActiveMillis();
		}
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		// the screen-edge adjustment ("calibrate") pads every side, TVs get more at the top
		View layout = findViewById(R.id.mainLayout);
		if (layout != null)
		{
			int vPad = SDKHelper.scaleToDPI(this, 4);
			int calibration = PreferenceManager.getDefaultSharedPreferences(this).getInt("calibrate", 0);
			int tvPad = SDKHelper.isTV(this) ? SDKHelper.scaleToDPI(this, 8) : 0;
			layout.setPadding(vPad + calibration, calibration + tvPad, vPad + calibration, vPad + calibration);
		}
		super.onResume();
	}
}
