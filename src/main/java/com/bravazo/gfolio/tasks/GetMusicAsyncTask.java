/*
 * Loads the audio files in a Google Drive folder for use as slideshow music. doInBackground takes
 * the folder id from a saved "google_drive" MusicLocation, or else from the "musicId" preference.
 * It logs in, lists the folder's non-trashed children and keeps files with audio extensions, then
 * shuffles them or sorts them by title. onPostExecute uses the result only if the activity still
 * accepts a request with this generation. It turns the items into MusicTrack objects or shows a
 * folder-not-found or folder-empty error.
 */
package com.bravazo.gfolio.tasks;

import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.GalleryActivity;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.operations.SnapBasicOperations;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.sharedlibrary.MusicLocation;
import com.bravazo.sharedlibrary.MusicTrack;
import com.bravazo.sharedlibrary.MusicUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.tasks.GalleryBaseAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMusicAsyncTask extends GalleryBaseAsyncTask<Object, Void, List<JSONObject>>
{
	GalleryActivity 	mActivity;
	Bravazo 			mBravazo;
	/**
	 * Passed back to acceptsMusicRequest in onPostExecute, which lets the activity decide whether
	 * this result still applies.
	 */
	long 				mGeneration;

	public GetMusicAsyncTask(GalleryActivity activity, Bravazo bravazo, long generation)
	{
		mActivity = activity;
		mBravazo = bravazo;
		mGeneration = generation;
	}
	
	@Override
	protected List<JSONObject> doInBackground(Object... params)
	{
		try
		{
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mActivity.getBaseContext());
			MusicLocation location = MusicUtils.getMusicLocation(mActivity, "google_drive");
			String folderId = null;
			if (location != null)
				folderId = location.getId();
			else
				folderId = sharedPref.getString("musicId", null);
			if (folderId != null)
			{
				// The stored id is URI-decoded before it goes into the Drive query.
				folderId = Uri.decode(folderId);
				// When the preference was never set, shuffling is the default.
				boolean random = sharedPref.getBoolean("musicRandom", true);
				List<JSONObject> list = new ArrayList<JSONObject>();
	
				SnapBasicOperations.login(mActivity, mBravazo.getAccount());
				Drive drive = Account.getDrive(mActivity);

				// Drive query syntax: with id X this reads "'X' in parents and trashed=false",
				// i.e. the direct non-trashed children of that folder.
				String query = "'" + folderId + "' in parents and trashed=false";
	        	Drive.Files.List files = drive.files().list();
	        	// Only one request is made and no page token is followed, so at most 1000 children
	        	// are considered.
	        	files.setMaxResults(1000);
		        files.setQ(query);
		        // The all-drives flags are set when remote config or the local preference asks for
		        // them; otherwise files on shared drives are not listed.
		        if (RemoteConfig.bool("force_all_drives") || sharedPref.getBoolean("forceAllDrives", false))
		        {
		        	files.setSupportsAllDrives(true);
		        	files.setIncludeItemsFromAllDrives(true);
		        }
		        FileList fileList = files.execute();
		        // The Drive result is re-parsed through its JSON text, and the "items" array is
		        // read from it.
		        JSONObject response = new JSONObject(fileList.toString());
				JSONArray items = response.getJSONArray("items");
				for(int i=0; i<items.length(); i++)
				{
					JSONObject item = items.getJSONObject(i);
					// Matching ignores case after decoding, so "Song.MP3" becomes "song.mp3" and
					// is kept.
					String title = Uri.decode(item.getString("title")).toLowerCase();
					if (title.endsWith(".aac") || title.endsWith(".mp3") || title.endsWith(".m4a") || title.endsWith(".wav") || title.endsWith(".flac") || title.endsWith(".ogg") || title.endsWith(".oga"))
						list.add(item);
				}
				// With 0 or 1 items the list is returned unchanged.
				if (list.size() > 1)
					if (random)
						Collections.shuffle(list);
					else
					{
						Collections.sort(list, new Comparator<JSONObject>()
						{
							public int compare(JSONObject o1, JSONObject o2)
							{
								try
								{
									String t1 = Uri.decode(o1.getString("title"));
									String t2 = Uri.decode(o2.getString("title"));
									return t1.compareToIgnoreCase(t2);
								}
								catch (Throwable e)
								{
									// If either title is unreadable, the pair counts as equal, so
									// the sort never throws.
									return 0;
								}
							}
						});
					}
				return list;
			}
		}
		catch(Throwable e)
		{
			Bravazo.log("", e);
		}
		// Also reached when no folder id is configured, so that case, like any error above, shows
		// error_music_folder_404.
		return null;
	}
	
	@Override
	protected void onPostExecute(List<JSONObject> music)
	{
		if (mActivity.acceptsMusicRequest("google_drive", mGeneration))
		{
			if (music != null && music.size() > 0)
			{
				try
				{
					List<MusicTrack> tracks = new ArrayList<MusicTrack>();
					for (JSONObject item : music)
					{
						// The id is re-encoded for the track, and the title falls back to that
						// encoded id when it is missing.
						String id = Uri.encode(item.getString("id"));
						tracks.add(new MusicTrack(id, Uri.decode(item.optString("title", id)), "google_drive", null, null));
					}
					mActivity.setSlideshowMusic(tracks);
				}
				catch(Throwable e)
				{
					Bravazo.log("", e);
				}
			}
			else if (music == null)
				Constants.showError(mActivity, R.string.error_music_folder_404, Toast.LENGTH_LONG);
			else if (music.size() == 0)
				Constants.showError(mActivity, R.string.error_music_folder_empty, Toast.LENGTH_LONG);
		}
	}
}
