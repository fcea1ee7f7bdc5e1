/*
 * Prepares one image for sharing. In the background it asks GfolioShareMediaSource for a
 * ShareMediaProvider grant. On the UI thread it builds a send intent from that grant, opens a
 * chooser titled with the Send menu text and notifies ReviewUtils. Cancellation or any failure
 * leaves the grant null, so no chooser opens; failures are stored in m_exception.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.IProgress;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.ShareMediaProvider;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.ReviewUtils;

public class GetImageSendAsyncTask extends CustomAsyncTask<Object, Void, ShareMediaProvider.Grant> {
	private UserException m_exception = null;
	private Activity m_activity;
	private Bravazo m_bravazo;
	private SnapAlbum m_album;
	private SnapImage m_image;
	private String m_type;

	public GetImageSendAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album, SnapImage image, String type) {
		m_activity = activity;
		m_bravazo = bravazo;
		m_album = album;
		m_image = image;
		m_type = type;
	}

	@Override
	protected ShareMediaProvider.Grant doInBackground(Object... params) {
		try {
			// A task cancelled before it starts skips building the grant and returns null.
			if (!isCancelled()) {
				return GfolioShareMediaSource.grant(m_activity, m_bravazo, m_album, m_image, m_type);
			}
		} catch (UserException uex) {
			m_exception = uex;
		} catch (Throwable t) {
			// Unexpected errors are logged and wrapped as error_unexpected, keeping the original
			// as cause.
			Log.e(Constants.LOG_TAG, "Exception happened:", t);

			m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(t);

		}
		return null;
	}

	@Override
	protected void onPostExecute(final ShareMediaProvider.Grant grant) {
		((IProgress) m_activity).stopProgress();
		// The chooser opens only for a live task with a grant.
		if (!isCancelled() && grant != null) {
			Intent share = ShareMediaProvider.buildSendIntent(m_activity, grant);
			String title = m_activity.getResources().getString(R.string.menu_send);
			m_activity.startActivity(Intent.createChooser(share, title));
			ReviewUtils.sharePhoto(m_activity, SDKHelper.isTV(m_activity));
		}
	}

}
