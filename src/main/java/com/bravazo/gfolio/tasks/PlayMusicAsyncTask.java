/*
 * Resolves a music track stored in Drive to a download URL in the background and hands it to the
 * gallery activity. The activity's music load generation is captured when the task is built and
 * passed back with the track and URL. musicResolutionFinished therefore learns which generation
 * the request was made under.
 */
package com.bravazo.gfolio.tasks;

import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.api.services.drive.Drive;
import com.bravazo.gfolio.GalleryActivity;
import com.bravazo.gfolio.operations.SnapBasicOperations;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.sharedlibrary.MusicTrack;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SharedConstants;

public class PlayMusicAsyncTask extends CustomAsyncTask<Object, Void, String>
{
	private GalleryActivity mActivity	= null;
	private MusicTrack mTrack = null;
	private long mGeneration;

	public PlayMusicAsyncTask(GalleryActivity activity, MusicTrack track)
	{
		mActivity = activity;
		mTrack = track;
		// Snapshot taken on the creating thread, before any background work.
		mGeneration = activity.getMusicLoadGeneration();
	}

	@Override
	protected String doInBackground(Object... parameters)
	{
		String url = null;
		try
		{
			if (isCancelled())
				return null;
			Account account = Account.restore(mActivity);
			SnapBasicOperations.login(mActivity, account);
			Drive.Files drivefiles = Account.getDrive(mActivity).files();
			// The track id is URI-decoded before it is used as the Drive file id.
			Drive.Files.Get getfile = drivefiles.get(Uri.decode(mTrack.getId()));
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SharedConstants.APPLICATION_CONTEXT);
			// All-drives support is enabled when either the remote flag or the local
			// forceAllDrives preference (default false) is set.
			if (RemoteConfig.bool("force_all_drives") || prefs.getBoolean("forceAllDrives", false))
				getfile.setSupportsAllDrives(true);
			url = getfile.execute().getDownloadUrl();
		}
		catch (Throwable tx)
		{
			// Any failure, including login, is logged and leaves url null, so the activity
			// receives a null URL rather than an exception.
			Bravazo.log("", tx);
		}
		return url;
	}

	@Override
	protected void onPostExecute(String url)
	{
		if (isCancelled())
			return;
		mActivity.musicResolutionFinished(mTrack, mGeneration, url);
	}
}
