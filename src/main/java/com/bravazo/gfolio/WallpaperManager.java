package com.bravazo.gfolio;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.tasks.SetWallpaperAsyncTask;

/**
 * Sets an item of an album as the system wallpaper. The activity must be an IProgress: the
 * returned progress dialog is closed through its stopProgress when the task ends.
 */
public class WallpaperManager
{
	public static MaterialDialog setWallpaper(Activity activity, Bravazo bravazo, SnapAlbum album, SnapImage image)
	{
		MaterialDialog progress = MyProgressDialog.show(activity, activity.getString(R.string.app_name), activity.getString(R.string.loading), true, false);
		new SetWallpaperAsyncTask((IProgress) activity, bravazo, album, image, image.getURLForType(activity, SnapImage.TYPE_IMAGE)).execute();
		return progress;
	}
}
