/*
 * Turns a list of images into share grants on a background thread, then opens a system chooser
 * with a single multiple-send intent. GfolioShareMediaSource.grant creates each grant, and the
 * content itself is fetched later through that source. onPostExecute launches the chooser only
 * when the task was not cancelled and at least one grant exists.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.IProgress;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.ShareMediaProvider;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.Bravazo;

import java.util.ArrayList;
import java.util.List;

public class GetImagesSendAsyncTask extends CustomAsyncTask<Object, Void, ArrayList<ShareMediaProvider.Grant>>
{
	private List<SnapImage> 		m_images;
	private Bravazo 				m_bravazo;
	private Activity 				m_activity;
	private SnapAlbum 				m_album;
	private String					m_type;
	private UserException 			m_exception = null;

	public GetImagesSendAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album, List<SnapImage> images, String type)
	{
		super();
		m_activity = activity;
		m_bravazo = bravazo;
		m_album = album;
		m_images = images;
		m_type = type;
	}

	@Override
	protected ArrayList<ShareMediaProvider.Grant> doInBackground(Object... params)
	{
		try
		{
			ArrayList<ShareMediaProvider.Grant> grants = new ArrayList<ShareMediaProvider.Grant>();
			for (SnapImage image : m_images)
			{
				// Cancelling stops adding grants, but the grants made so far are still returned.
				if (isCancelled())
					break;
				// Grants are added in the same order as m_images.
				grants.add(GfolioShareMediaSource.grant(m_activity, m_bravazo, m_album, image, m_type));
			}
			return grants;
		}
		catch(UserException e)
		{
			// A failure on any image discards every grant already made, because null is returned
			// after the catch.
			m_exception = e;
		}
		catch(Throwable e)
		{
			Log.e(Constants.LOG_TAG, "Exception happened:", e);
			m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(e);
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(ArrayList<ShareMediaProvider.Grant> grants)
	{
		((IProgress)m_activity).stopProgress();

		// Returning null after an error, or an empty list, means no chooser is shown; only the
		// progress is stopped.
		if (!isCancelled() && grants != null && grants.size() > 0)
		{
			Intent intent = ShareMediaProvider.buildSendMultipleIntent(m_activity, grants);
			String title = m_activity.getResources().getString(R.string.menu_send);
			// The chooser is titled with the menu_send string.
			m_activity.startActivity(Intent.createChooser(intent, title));
		}
	}
}
