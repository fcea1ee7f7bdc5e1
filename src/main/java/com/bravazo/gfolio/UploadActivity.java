package com.bravazo.gfolio;

/**
 * What the upload tasks report to (UploadAsyncTask, UploadStatAsyncTask): the progress dialog and
 * the upload allowance. The upload screen is UploaderActivity, which extends it.
 */
public class UploadActivity extends ProgressActivity
{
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
