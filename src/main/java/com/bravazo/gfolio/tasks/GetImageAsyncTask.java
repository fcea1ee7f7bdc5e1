/*
 * Runs a CommonGetImageAsyncTask inside this task, passing both the background and the result
 * phase to it, so the shared image-loading logic works under the gallery base class. It raises the
 * worker thread's priority for DLNA images and shows a video overlay as soon as a video is queued.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Process;
import android.view.View;
import android.widget.ImageView;

import com.bravazo.gfolio.GalleryActivity;
import com.bravazo.gfolio.ViewHolder;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.tasks.GalleryBaseAsyncTask;

public class GetImageAsyncTask extends GalleryBaseAsyncTask<Object, Void, Bitmap> 
{
	private CommonGetImageAsyncTask m_task = null;
	private final boolean m_dlna;


	public GetImageAsyncTask()
	{
		m_dlna = false;
	}

	public GetImageAsyncTask(final Activity activity, final Bravazo bravazo, final ImageView view, final SnapAlbum album, final SnapImage image, final String type)
	{
		m_task = new CommonGetImageAsyncTask(this, activity, bravazo, view, album, image, type, -1);
		// An image counts as DLNA when it or its album comes from a DLNA source.
		m_dlna = (PhotoUtils.isDLNA(image.m_data) || (album != null && PhotoUtils.isDLNA(album.m_data)));
		// The video overlay is shown at construction, only in a gallery that is not running a
		// slideshow and only when the view's tag is a ViewHolder with a video view.
		if ((activity instanceof GalleryActivity) && !((GalleryActivity)activity).isSlideshow() && "video".equals(image.get("type")))
		{
			ViewHolder holder = (ViewHolder)view.getTag();
			if (holder != null && holder.m_video != null)
				holder.m_video.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected Bitmap doInBackground(Object... params)
	{
		// The priority is set on the worker thread running this task and is not reset here.
		if (m_dlna)
			Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
		return m_task.doInBackground(params);
	}

	
	@Override
	protected void onPostExecute(Bitmap b)
	{
		m_task.onPostExecute(b);
	}
}
