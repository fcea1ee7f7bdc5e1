/*
 * Prepares a Drive video for playback. The background step builds a media URL from the image id.
 * onPostExecute then plays it through the list adapter, opens it through ThumbnailActivity, or
 * advances the slideshow. The static mActiveTask points at the task only when a GalleryActivity
 * slideshow created it, and the error, cancel and completion paths all clear it. During a
 * slideshow, errors skip the dialog and move on to the next video.
 */
package com.bravazo.gfolio.tasks;

import android.view.View;

import com.bravazo.gfolio.CastActivity;
import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.GalleryActivity;
import com.bravazo.gfolio.IProgress;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SelectAlbumActivity;
import com.bravazo.gfolio.ThumbnailActivity;
import com.bravazo.gfolio.adapters.GalleryListAdapter;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SharedConstants;

public class PlayVideoTask extends CustomAsyncTask<Object, Void, Object>
{
	private CastActivity		m_activity	= null;
	private GalleryListAdapter	m_adapter	= null;
	private View				m_view		= null;
	private UserException		m_exception	= null;
	private String			m_url		= null;
	private SnapAlbum			m_album		= null;
	private SnapImage			m_image 	= null;

	/**
	 * Static and shared across instances; set only by the constructor when the activity is a
	 * GalleryActivity in slideshow mode.
	 */
	public static PlayVideoTask mActiveTask = null;
	
	public PlayVideoTask(CastActivity activity, GalleryListAdapter adapter, View view, String url, SnapAlbum album, SnapImage image)
	{
		m_activity = activity;
		m_adapter = adapter;
		m_view = view;
		m_url = url;
		m_album = album;
		m_image = image;
		if (m_activity instanceof GalleryActivity && ((GalleryActivity)m_activity).isSlideshow())
			mActiveTask = this;
	}

	@Override
	protected Object doInBackground(Object... parameters)
	{
		try
		{
			if (isCancelled())
				return null;

			// The url given to the constructor is overwritten here with a Drive media URL built
			// from the image id.
			m_url = "https://www.googleapis.com/drive/v2/files/" + m_image.get("id") + "?alt=media&source=downloadUrl";
			Bravazo.log("video url: "+m_url);
		}
		catch (Throwable tx)
		{
			Bravazo.log("", tx);
			m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(tx);
			mActiveTask = null;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object object)
	{
		((IProgress) m_activity).stopProgress();

		// A cancelled task still advances a running slideshow so it does not stall on this video.
		if (isCancelled())
		{
			mActiveTask = null;
			if (m_activity instanceof GalleryActivity && ((GalleryActivity)m_activity).isSlideshow())
			{
				((GalleryActivity) m_activity).videoSlideShow();
			}
			return;
		}

		if (m_exception != null)
		{
			mActiveTask = null;
			// Hides the progress layout if the activity has one.
			View progressview = m_activity.findViewById(R.id.progresslayout);
			if (progressview != null)
				progressview.setVisibility(View.GONE);
			// Debug text comes from the cause: localized message, then message, then toString.
			String debug = null;
			if (m_exception.getCause() != null)
			{
				debug = m_exception.getCause().getLocalizedMessage();
				if (debug == null)
				{
					debug = m_exception.getCause().getMessage();
					if (debug == null)
						debug = m_exception.getCause().toString();
				}
			}
			
			if (m_activity instanceof GalleryActivity && ((GalleryActivity)m_activity).isSlideshow())
			{
				((GalleryActivity) m_activity).videoSlideShow();
			}
			else
			{
				String message = PhotoUtils.exceptionMessage(m_activity, m_exception, null);
				if (message != null)
					SharedConstants.okDialog(m_activity, m_activity.getResources().getString(R.string.dialog_error), message);
				else
					Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText(), debug);
			}
			return;
		}

		if (m_adapter != null)
		{
			// With an adapter, a null URL advances the slideshow instead; the cast in that branch
			// requires the activity to be a GalleryActivity.
			if (m_url != null)
				m_adapter.playVideo(m_view, m_url);
			else
				((GalleryActivity) m_activity).videoSlideShow();
		}
		else
		{
			// Without an adapter, playback starts only from ThumbnailActivity or
			// SelectAlbumActivity; for other activities nothing happens.
			if (m_activity instanceof ThumbnailActivity || m_activity instanceof SelectAlbumActivity)
			{
				ThumbnailActivity.playVideo(m_activity, m_url, m_album, m_image);
			}
		}
		mActiveTask = null;
	}

	@Override
	public void onCancelled()
	{
		// Clears the static reference before the base cancellation handling runs.
		mActiveTask = null;
		super.onCancelled();
	}
}
