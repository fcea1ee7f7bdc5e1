package com.bravazo.gfolio;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.operations.Bravazo;

/**
 * A screen behind the app lock whose tasks report through IProgress: it holds the task's progress
 * dialog and dismisses it when the task stops.
 */
abstract class ProgressActivity extends SnapCompatLockActivity implements IProgress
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
}
