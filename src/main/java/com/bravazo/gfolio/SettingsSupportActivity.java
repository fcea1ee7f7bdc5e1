/*
 * Shows the help and support preferences. A click on "enableDebug" first calls
 * SelectAlbumActivity.checkLogging, and every click then goes to the base handling.
 */
package com.bravazo.gfolio;

import android.preference.Preference;
import android.preference.PreferenceScreen;

/**
 * Help and support: the debug log switch.
 */
public class SettingsSupportActivity extends SettingsScreenActivity
{
	public SettingsSupportActivity()
	{
		super(R.string.pref_support, R.xml.settings_support);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		if ("enableDebug".equals(preference.getKey()))
			SelectAlbumActivity.checkLogging(this);
		// Reached for every key, enableDebug included.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
