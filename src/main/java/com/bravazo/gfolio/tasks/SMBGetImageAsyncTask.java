package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.widget.ImageView;

import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.Bravazo;

/**
 * Full-size gallery page for an item on a network share: GetImageAsyncTask does it all.
 */
public class SMBGetImageAsyncTask extends GetImageAsyncTask
{
	public SMBGetImageAsyncTask(final Activity activity, final Bravazo bravazo, final ImageView view, final SnapAlbum album, final SnapImage image, final String type)
	{
		super(activity, bravazo, view, album, image, type);
	}
}
