/*
 * Keeps the auto-upload folder preferences in step with the folder picked in AlbumSelector. Other
 * preferences are left to the base screen.
 */
package com.bravazo.gfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

/**
 * Offline sync and upload settings; the auto-upload folder is chosen in AlbumSelector
 * ("autouploadalbum" / "autouploadalbumTitle", read by SyncService). Extra: account.
 */
public class SettingsDownloadActivity extends SettingsScreenActivity
{
	/**
	 * Marks the picker's result so onActivityResult can tell it apart.
	 */
	static final int REQUEST_FOLDER = 1;

	public SettingsDownloadActivity()
	{
		super(R.string.pref_downloads_uploads, R.xml.settings_download);
	}

	@Override
	void created()
	{
		// Shows the stored title. Before any folder is chosen the value is null, and no summary is
		// shown.
		findPreference("autouploadalbum").setSummary(PreferenceManager.getDefaultSharedPreferences(this).getString("autouploadalbumTitle", null));
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		if ("autouploadalbum".equals(preference.getKey()))
		{
			startActivityForResult(new Intent(this, AlbumSelector.class), REQUEST_FOLDER);
			// Returning true consumes the click, so the base class does not handle it.
			return true;
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker or any other result leaves the preferences unchanged.
		if (requestCode != REQUEST_FOLDER || resultCode != RESULT_OK || data == null)
			return;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString("autouploadalbum", data.getStringExtra("id"));
		editor.putString("autouploadalbumTitle", data.getStringExtra("title"));
		SDKHelper.commit(editor);
		// created runs again so the summary shows the newly stored title.
		created();
	}
}
