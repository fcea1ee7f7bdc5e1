/*
 * Loads the contact list off the main thread through the activity's service helper, then either
 * shows an error dialog or installs a ContactListAdapter. The constructor starts the progress
 * indicator and onPostExecute stops it on every path.
 */
package com.bravazo.gfolio.tasks;

import android.os.AsyncTask;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.ContactListActivity;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.adapters.ContactListAdapter;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.Bravazo;

public class GetContactsAsyncTask extends AsyncTask<Object, Void, SnapAlbum[]>
{
	private ContactListActivity m_activity = null;
	private UserException m_exception = null;
	private boolean m_refresh = false;

	public GetContactsAsyncTask(final ContactListActivity activity, boolean refresh)
	{
		m_activity = activity;
		m_refresh = refresh;
		activity.setProgressBarIndeterminateVisibility(true);
	}

	@Override
	protected SnapAlbum[] doInBackground(Object... params)
	{
		SnapAlbum[] albums = null;
		try
		{
			System.out.println("before load contacts...");
			albums = m_activity.getSmugMug().getContacts(m_activity, m_refresh);
		}
		catch(UserException e)
		{
			Bravazo.log("Exception while loading contacts: ", e);
			// A UserException is kept as is; any other throwable becomes the generic error with
			// the original attached as its cause.
			m_exception = e;
		}
		catch (Throwable e)
		{
			Bravazo.log("Exception happend during getContactsAsyncTask", e);
			m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(e);
		}
		return (albums);
	}
	
	protected void onPostExecute(SnapAlbum[] albums)
	{
		m_activity.stopProgress();
		// Only the exception's resource text is shown here; its cause is not added to the dialog.
		if (albums == null && m_exception != null)
		{
			Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
			return;
		}
		// No contacts and no recorded error still counts as a failure, so the generic error is
		// shown.
		if (albums == null)
		{
			Constants.showOKDialog(m_activity, R.string.dialog_error, R.string.error_unexpected);
			return;
		}
		// A fresh adapter replaces the current one on each successful load.
		m_activity.setListAdapter(new ContactListAdapter(m_activity, m_activity.getSmugMug(), albums));
		m_activity.checkDialog();
		SDKHelper.invalidateOptionsMenu(m_activity);
	}
}
