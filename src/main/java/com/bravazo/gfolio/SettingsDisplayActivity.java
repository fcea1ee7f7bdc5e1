package com.bravazo.gfolio;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Display settings: theme, language, app lock, list and video options. A change returns
 * RESULT_REFRESH, so the album list reloads (SettingsActivity passes it on).
 */
public class SettingsDisplayActivity extends SettingsScreenActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	public SettingsDisplayActivity()
	{
		super(R.string.pref_display, R.xml.settings_display);
	}

	@Override
	void created()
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
}
