/*
 * Shows a rounded-corner copy of the task's bitmap in the given view, logging instead when it gets
 * an error or no usable bitmap.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.tasks.ThumbBaseAsyncTask;

public class GetBuddyIconAsyncTask extends ThumbBaseAsyncTask<Object, Void, Bitmap>
{
	private Bravazo m_bravazo = null;
	private Activity m_activity = null;
	private ImageView m_view = null;
	private String m_userId = null;
	private boolean m_contact = false;
	private UserException m_exception = null;


	public GetBuddyIconAsyncTask(final Activity activity, final Bravazo bravazo, final ImageView view, final String userId, final boolean contact)
	{
		m_activity = activity;
		m_bravazo = bravazo;
		m_view = view;
		m_userId = userId;
		m_contact = contact;
	}

	@Override
	protected void onPostExecute(Bitmap b)
	{
		if (!isCancelled())
		{
			// With a stored error and no bitmap, only the error is logged and the view is left
			// unchanged.
			if (b == null && m_exception != null)
			{
				Log.e(Constants.LOG_TAG, "doPostExecute", m_exception);
				return;
			}
			if (!isCancelled())
			{
				// A null or recycled bitmap is logged rather than set, since the view must not be
				// given a recycled bitmap.
				if (b == null || b.isRecycled())
					Log.e(Constants.LOG_TAG, "doPostExecute is setting a null or recycled bitmap!!!");
			else
				m_view.setImageBitmap(Bravazo.getRoundedCornerBitmap(m_activity, b));
			}
		}
	}

	@Override
	protected Bitmap doInBackground(Object... params)
	{
		return null;
	}

}
