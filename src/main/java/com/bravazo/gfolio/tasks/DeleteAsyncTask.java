/*
 * Deletes one album or one photo on a background thread, then either refreshes the calling
 * activity or reports the error. Albums and remote photos are deleted through the service
 * operations. A local photo is deleted through PhotoUtils; if that call returns false, the photo
 * stays in the static mPendingImage so deletePendingImage can run the delete again later. The
 * activity must implement IProgress and, for the refresh, IRefresh.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.IProgress;
import com.bravazo.gfolio.IRefresh;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.ThumbnailActivity;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.SnapAlbumOperations;
import com.bravazo.gfolio.operations.SnapImageOperations;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SharedConstants;

public class DeleteAsyncTask extends CustomAsyncTask<Object, Void, Object>
{
	private Activity m_activity;
	private String m_id;
	private boolean m_album;
	private Bravazo m_bravazo;
	private UserException m_exception = null;
	private SnapImage	mImage;
	private boolean			mDeleteDeferred = false;
	/**
	 * Shared between tasks: DeletePhotosAsyncTask also sets and clears it, so only one pending
	 * local photo is remembered at a time.
	 */
	static public SnapImage	mPendingImage;
	
	public DeleteAsyncTask(Activity activity, Bravazo bravazo, boolean album, String id, SnapImage photo)
	{
		m_activity = activity;
		m_bravazo = bravazo;
		m_album = album;
		m_id = id;
		mImage = photo;
	}

	@Override
	protected Object doInBackground(Object... parms)
	{
		try
		{
			if (!isCancelled())
			{
				// For an album only m_id is used. For a photo, mImage decides between the local
				// and remote paths, and m_id is read only on the remote path.
				if (m_album)
					SnapAlbumOperations.delete(m_activity.getBaseContext(), m_bravazo.getAccount(), m_id);
				else
				{
					if (PhotoUtils.isLocal(mImage.m_data))
					{
						// kept pending until the local delete actually completes
						mPendingImage = mImage;
						// A false result marks the delete as deferred, which also stops
						// onPostExecute from refreshing the activity.
						mDeleteDeferred = !PhotoUtils.delete(m_activity, mImage.m_data);
						if (!mDeleteDeferred)
							mPendingImage = null;
					}
					else
					    SnapImageOperations.delete(m_activity.getBaseContext(), m_bravazo.getAccount(), m_id);
				}
			}
		}
		catch (UserException e)
		{
			m_exception = e;
		}
		catch (Throwable t)
		{
			Bravazo.log("",t);
			m_exception = new UserException(R.string.error_unexpected, t);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object v)
	{
		((IProgress)m_activity).stopProgress();
		if (!isCancelled())
		{
			if (m_exception != null)
			{
				String message = PhotoUtils.exceptionMessage(m_activity, m_exception, null);
				if (message != null)
					SharedConstants.okDialog(m_activity, m_activity.getResources().getString(R.string.dialog_error), message);
				else
				{
					message = null;
                    if (m_exception != null && m_exception.getCause() != null) {
                        message = m_exception.getCause().getLocalizedMessage();
                        if (message == null) {
                            message = m_exception.getCause().getMessage();
                            if (message == null)
                                message = m_exception.getCause().toString();
                        }
                    }
					Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText(), message);
				}
			}
			else if (!isCancelled() && !mDeleteDeferred)
			{
				// An album deleted while in ThumbnailActivity finishes that activity with
				// RESULT_REFRESH; in every other case the current activity is refreshed in place.
				if (m_album && m_activity instanceof ThumbnailActivity)
				{
					m_activity.setResult(Constants.RESULT_REFRESH);
					m_activity.finish();
				}
				else
					((IRefresh)m_activity).refresh();
			}
		}
	}
	static public void	deletePendingImage(Activity activity, Bravazo bravazo)
	{
		if (mPendingImage != null)
		{
			// The empty id is never read, because only local photos are stored as pending and the
			// local path uses mImage.
			new DeleteAsyncTask(activity, bravazo, false, "", mPendingImage).execute();
		}
	}
	static public boolean	hasPendingImage()
	{
		return mPendingImage != null;
	}
	static public void	clearPendingImage()
	{
		mPendingImage = null;
	}
}
