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
 * Offline sync and upload settings; the auto-upload folder is chosen in AlbumSelector
 * ("autouploadalbum" / "autouploadalbumTitle", read by SyncService). Extra: account.
 */
public class SettingsDownloadActivity extends AppCompatPreferenceActivity
{
	static final int REQUEST_FOLDER = 1;

	private void created()
	{
		findPreference("autouploadalbum").setSummary(PreferenceManager.getDefaultSharedPreferences(this).getString("autouploadalbumTitle", null));
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		if ("autouploadalbum".equals(preference.getKey()))
		{
			startActivityForResult(new Intent(this, AlbumSelector.class), REQUEST_FOLDER);
			return true;
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_FOLDER || resultCode != RESULT_OK || data == null)
			return;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString("autouploadalbum", data.getStringExtra("id"));
		editor.putString("autouploadalbumTitle", data.getStringExtra("title"));
		SDKHelper.commit(editor);
		created();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		setTitle(R.string.pref_downloads_uploads);
		setSupportActionBar((Toolbar) findViewById(R.id.actionbar));
		enableBackButton();
		addPreferencesFromResource(R.xml.screens_settings_download);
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
