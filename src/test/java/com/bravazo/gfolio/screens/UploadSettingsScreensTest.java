package com.bravazo.gfolio.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.DownloadLocationActivity;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SettingsDisplayActivity;
import com.bravazo.gfolio.SettingsDownloadActivity;
import com.bravazo.gfolio.SettingsSlideshowActivity;
import com.bravazo.gfolio.SettingsSlideshowDisplayActivity;
import com.bravazo.gfolio.SyncStatsActivity;
import com.bravazo.gfolio.UploaderActivity;
import com.bravazo.gfolio.data.UploadData;
import com.bravazo.sharedlibrary.MusicUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class UploadSettingsScreensTest
{
	private final android.app.Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/** The first started service intent with the extra (binding the service is recorded too). */
	private Intent startedService(String extra)
	{
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null && !intent.hasExtra(extra))
			;
		return intent;
	}

	/** Opened to pick photos (as the album list opens it), the picked items go to SyncService as uploads into the stored folder. */
	@Test
	public void uploaderQueuesPickedPhotos()
	{
		prefs.edit().putString("UploadGallery", "f1").putString("UploadGalleryTitle", "Trips").commit();
		UploaderActivity uploader = Robolectric.buildActivity(UploaderActivity.class, new Intent(app, UploaderActivity.class).putExtra("pickPhotos", true)).setup().get();
		Intent pick = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(uploader).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent service = startedService("UploadData");
		ArrayList<UploadData> uploads = (ArrayList<UploadData>) service.getSerializableExtra("UploadData");
		assertEquals("content://media/external/images/media/7", uploads.get(0).m_url);
		assertEquals("f1", uploads.get(0).m_album);
	}

	/** Opened with startSync, a forced sync pass starts; the stored totals are shown. */
	@Test
	public void syncStatsStartsSync()
	{
		prefs.edit().putInt("SyncAlbums", 4).commit();
		SyncStatsActivity stats = Robolectric.buildActivity(SyncStatsActivity.class, new Intent(app, SyncStatsActivity.class).putExtra("startSync", true)).setup().get();
		assertTrue(startedService("forceon").getBooleanExtra("forceon", false));
		assertTrue(((TextView) stats.findViewById(R.id.text)).getText().toString().contains("Folders: 4"));
	}

	/** A display change asks the album list to reload (SettingsActivity opens it for result 202). */
	@Test
	public void displayChangeRefreshes()
	{
		SettingsDisplayActivity display = Robolectric.buildActivity(SettingsDisplayActivity.class).setup().get();
		prefs.edit().putBoolean("swipeToRefresh", false).commit();
		assertEquals(Constants.RESULT_REFRESH, shadowOf(display).getResultCode());
	}

	/** The music folder chosen in AlbumSelector is saved where the slideshow reads it. */
	@Test
	public void slideshowMusicFolderSaved()
	{
		SettingsSlideshowActivity slideshow = Robolectric.buildActivity(SettingsSlideshowActivity.class, new Intent(app, SettingsSlideshowActivity.class).putExtra("gallery", false)).setup().get();
		slideshow.onPreferenceTreeClick(slideshow.getPreferenceScreen(), slideshow.findPreference("musicFolder"));
		Intent selector = shadowOf(app).getNextStartedActivity();
		assertTrue(selector.getBooleanExtra("music", false));
		shadowOf(slideshow).receiveResult(selector, Activity.RESULT_OK, new Intent().putExtra("id", "m1").putExtra("title", "Music"));
		assertEquals("m1", MusicUtils.getMusicLocation(app, "google_drive").getId());
	}

	/** The auto-upload folder chosen in AlbumSelector is stored for SyncService. */
	@Test
	public void autoUploadFolderSaved()
	{
		SettingsDownloadActivity download = Robolectric.buildActivity(SettingsDownloadActivity.class).setup().get();
		download.onPreferenceTreeClick(download.getPreferenceScreen(), download.findPreference("autouploadalbum"));
		shadowOf(download).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("id", "u1").putExtra("title", "Camera"));
		assertEquals("u1", prefs.getString("autouploadalbum", null));
	}

	/** Phones get no TV rotation. */
	@Test
	public void slideshowDisplay()
	{
		assertNull(Robolectric.buildActivity(SettingsSlideshowDisplayActivity.class).setup().get().findPreference("rotatetv"));
	}

	/** Choosing a location stores it as the offline data directory. */
	@Test
	public void downloadLocationChosen()
	{
		DownloadLocationActivity location = Robolectric.buildActivity(DownloadLocationActivity.class).setup().get();
		ListView shown = (ListView) ((android.view.ViewGroup) location.findViewById(android.R.id.content)).getChildAt(0);
		shown.performItemClick(null, 0, 0);
		assertEquals(shown.getAdapter().getItem(0), prefs.getString("dataDirectory", null));
	}
}
