package com.bravazo.gfolio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.storage.Account;

/**
 * The daydream (screen saver): when dreaming starts it opens the gallery as a slideshow of the
 * albums chosen for slideshows (GalleryActivity with the "daydream" extra; see
 * BuildSlideshowAsyncTask) and ends the dream so the gallery shows. The launch time is kept in the
 * pref "dream_launch"; Application uses it to restart a daydream the system ended soon after it
 * began, with mRestart set, on an instance that is not attached to the system: that one starts the
 * gallery from the application context.
 */
public class DreamService extends android.service.dreams.DreamService
{
	public boolean mRestart = false;

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		setInteractive(false);
		setFullscreen(true);
	}

	@Override
	public void onDreamingStarted()
	{
		super.onDreamingStarted();
		Context context = mRestart ? Application.sInstance : this;
		if (!mRestart)
		{
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putLong("dream_launch", System.currentTimeMillis());
			SDKHelper.commit(editor);
		}

		SnapAlbum album = new SnapAlbum();
		album.put("id", "slideshow");
		Intent intent = new Intent();
		intent.setClass(context, GalleryActivity.class);
		intent.putExtra("account", Account.restore(context));
		intent.putExtra("album", album);
		intent.putExtra("selection", 0);
		intent.putExtra("slideshow", true);
		intent.putExtra("multiSlideshow", true);
		intent.putExtra("daydream", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
		if (!mRestart)
			finish();
	}
}
