/*
 * Posts a comment in the background through SnapCommentOperations and saves any failure in
 * m_exception for onPostExecute. On the UI thread it stops the activity's progress indicator, then
 * shows an error dialog or finishes the activity with RESULT_OK.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.util.Log;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.IProgress;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.SnapCommentOperations;
import com.bravazo.gfolio.operations.Bravazo;

public class AddCommentAsyncTask extends CustomAsyncTask<Object, Void, Object> {
	private Activity m_activity;
	private Bravazo m_bravazo;
	private String m_id;
	private String m_comment;
 	private UserException m_exception = null;
	public AddCommentAsyncTask(Activity activity, Bravazo bravazo, String id, String comment) {
		m_activity = activity;
		m_bravazo = bravazo;
		m_comment = comment;
		m_id = id;
	}
	protected Object doInBackground(Object... params) {
		try {
			if (!isCancelled())
				SnapCommentOperations.addComment(m_activity.getBaseContext(), m_bravazo.getAccount(), m_id, m_comment);
		} catch (UserException e) {
			m_exception = e;
 		} catch (Throwable e) {
			Log.e(Constants.LOG_TAG, "Exception happend during getAlbumsAsyncTask",  e);
			m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(e);
		}
		return null;
	}
	
 
	@Override
	protected void onPostExecute(Object passthrough) {
		((IProgress)m_activity).stopProgress();
		if (m_exception != null)
			Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
		else {
			m_activity.setResult(Activity.RESULT_OK);
			m_activity.finish();
		}
	}

}
