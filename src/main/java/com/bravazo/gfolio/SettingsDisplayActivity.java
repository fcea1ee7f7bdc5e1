package com.bravazo.gfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.github.omadahealth.lollipin.lib.managers.LockManager;

/**
 * Display settings: theme, language, app lock, list and video options. A change returns
 * RESULT_REFRESH, so the album list reloads (SettingsActivity passes it on).
 */
public class SettingsDisplayActivity extends AppCompatPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private void created()
	{
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		setResult(Constants.RESULT_REFRESH);
		if ("theme".equals(key))
			SelectAlbumActivity.assignTheme(this);
		else if ("english".equals(key) && Application.sInstance != null)
			Application.sInstance.refreshLocale();
		else if ("lock".equals(key) && prefs.getBoolean("lock", false))
			Application.enableLock(this);
	}

	@Override
	protected void onDestroy()
	{
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		setTitle(R.string.pref_display);
		setSupportActionBar((Toolbar) findViewById(R.id.actionbar));
		enableBackButton();
		addPreferencesFromResource(R.xml.screens_settings_display);
		created();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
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
			int san = PreferenceManager.getDefaultSharedPreferences(this).getInt("calibrate", 0);
			int tvPad = SDKHelper.isTV(this) ? SDKHelper.scaleToDPI(this, 8) : 0;
			layout.setPadding(vPad + san, san + tvPad, vPad + san, vPad + san);
		}
		super.onResume();
	}
}
