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
import com.bravazo.gfolio.operations.Bravazo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Slideshow settings: time per photo, order, sources, videos, and the slideshow music (a Drive
 * folder chosen in AlbumSelector, saved as the music location "music_location_google_drive"
 * that MusicUtils reads). Extra: gallery (opened from the gallery).
 */
public class SettingsSlideshowActivity extends AppCompatPreferenceActivity
{
	static final int REQUEST_MUSIC = 1;

	private void created()
	{
		showMusicFolder();
	}

	private void showMusicFolder()
	{
		com.bravazo.sharedlibrary.MusicLocation location = com.bravazo.sharedlibrary.MusicUtils.getMusicLocation(this, "google_drive");
		findPreference("musicFolder").setSummary(location != null ? location.getTitle() : null);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		if ("musicFolder".equals(preference.getKey()))
		{
			Intent intent = new Intent(this, AlbumSelector.class);
			intent.putExtra("music", true);
			startActivityForResult(intent, REQUEST_MUSIC);
			return true;
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_MUSIC || resultCode != RESULT_OK || data == null)
			return;
		try
		{
			JSONObject location = new JSONObject();
			location.put("id", data.getStringExtra("id"));
			location.put("title", data.getStringExtra("title"));
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putString("music_location_google_drive", location.toString());
			SDKHelper.commit(editor);
		}
		catch (JSONException e)
		{
			Bravazo.log("", e);
		}
		showMusicFolder();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		setTitle(R.string.pref_slideshow);
		setSupportActionBar((Toolbar) findViewById(R.id.actionbar));
		enableBackButton();
		addPreferencesFromResource(R.xml.screens_settings_slideshow);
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
