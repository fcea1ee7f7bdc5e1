package com.bravazo.gfolio;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.operations.Bravazo;

/**
 * What the upload tasks report to (UploadAsyncTask, UploadStatAsyncTask): the progress dialog and
 * the upload allowance. The upload screen is UploaderActivity, which extends it.
 */
public class UploadActivity extends SnapCompatLockActivity implements IProgress
{
	private MaterialDialog m_progressDialog = null;

	@Override
	public void stopProgress()
	{
		if (m_progressDialog != null)
		{
			try
			{
				m_progressDialog.dismiss();
			}
			catch (Exception e)
			{
				Bravazo.log("", e);
			}
			m_progressDialog = null;
		}
	}

	@Override
	public void setProgress(MaterialDialog dialog)
	{
		m_progressDialog = dialog;
	}

	/**
	 * Shows the upload allowance (in KB) under the title.
	 */
	public void setLimit(long max, long remaining)
	{
		String text = getString(R.string.upload_limit, remaining, max);
		if (getSupportActionBar() != null)
			getSupportActionBar().setSubtitle(text);
		else
			setTitle(text);
	}
}
