/*
 * Lets the user pick the slideshow music folder and shows its title as the summary of the
 * "musicFolder" preference. A click on that preference opens AlbumSelector with the "music" extra.
 * Its result is written to the default shared preferences as a JSON string with "id" and "title",
 * and the summary is then read back through MusicUtils. Clicks on any other preference go to the
 * base screen.
 */
package com.bravazo.gfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.bravazo.gfolio.operations.Bravazo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Slideshow settings: time per photo, order, sources, videos, and the slideshow music (a Drive
 * folder chosen in AlbumSelector, saved as the music location "music_location_google_drive"
 * that MusicUtils reads). Extra: gallery (opened from the gallery).
 */
public class SettingsSlideshowActivity extends SettingsScreenActivity
{
	/**
	 * The only request code this screen starts, matched again in onActivityResult.
	 */
	static final int REQUEST_MUSIC = 1;

	public SettingsSlideshowActivity()
	{
		super(R.string.pref_slideshow, R.xml.settings_slideshow);
	}

	@Override
	void created()
	{
		// Fills the summary on creation, so a folder saved earlier shows before any click.
		showMusicFolder();
	}

	private void showMusicFolder()
	{
		com.bravazo.sharedlibrary.MusicLocation location = com.bravazo.sharedlibrary.MusicUtils.getMusicLocation(this, "google_drive");
		// With no stored location the summary is set to null, which leaves it blank.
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
			// True marks the click as handled, so the base class does not act on it.
			return true;
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled chooser, another request code or a missing result intent leaves the stored
		// folder unchanged.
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
			// If building the JSON fails, nothing is saved; the summary below keeps the old
			// folder.
			Bravazo.log("", e);
		}
		// Runs after the commit, so the summary shows the folder just saved.
		showMusicFolder();
	}
}
