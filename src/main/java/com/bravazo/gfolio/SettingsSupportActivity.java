package com.bravazo.gfolio;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceScreen;

/**
 * Help and support: the purchase questions and answers, and the debug log switch.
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
		if ("faq".equals(preference.getKey()))
		{
			startActivity(new Intent(this, SettingsPurchaseFAQActivity.class));
			return true;
		}
		else if ("enableDebug".equals(preference.getKey()))
			SelectAlbumActivity.checkLogging(this);
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
