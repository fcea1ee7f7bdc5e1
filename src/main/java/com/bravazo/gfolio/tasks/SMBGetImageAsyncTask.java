package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.bravazo.gfolio.GalleryActivity;
import com.bravazo.gfolio.ViewHolder;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.tasks.GalleryBaseAsyncTask;

/**
 * Full-size gallery page for an item on a network share. Like GetImageAsyncTask, it delegates the
 * load and the display to CommonGetImageAsyncTask and only adds the video marker.
 */
public class SMBGetImageAsyncTask extends GalleryBaseAsyncTask<Object, Void, Bitmap>
{
	private CommonGetImageAsyncTask m_task = null;

	public SMBGetImageAsyncTask(final Activity activity, final Bravazo bravazo, final ImageView view, final SnapAlbum album, final SnapImage image, final String type)
	{
		m_task = new CommonGetImageAsyncTask(this, activity, bravazo, view, album, image, type, -1);
		if ((activity instanceof GalleryActivity) && !((GalleryActivity)activity).isSlideshow() && "video".equals(image.get("type")))
		{
			// The view's tag must be a ViewHolder or null.
			ViewHolder holder = (ViewHolder)view.getTag();
			if (holder != null && holder.m_video != null)
				holder.m_video.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected Bitmap doInBackground(Object... params)
	{
		return m_task.doInBackground(params);
	}

	@Override
	protected void onPostExecute(Bitmap b)
	{
		m_task.onPostExecute(b);
	}
}
