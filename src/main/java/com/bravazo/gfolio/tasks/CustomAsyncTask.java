package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.tasks.ICancelTask;

/**
 * Base of the app's one-shot tasks (save, send, delete, move, load...). Built anywhere, including
 * off the main thread, and started with execute(), which runs it on the shared pool.
 *
 * A cancelled task still gets onPostExecute on the main thread, but with a null result and with
 * isCancelled() true, so subclasses can stop their progress and skip the rest. onCancelled()
 * follows it.
 */
public abstract class CustomAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> implements ICancelTask
{
	public CustomAsyncTask()
	{
	}

	/**
	 * The result of a cancelled task is dropped: onPostExecute gets null.
	 */
	@Override
	protected void onCancelled(Result result)
	{
		onPostExecute(null);
		super.onCancelled(result);
	}

	@Override
	public void execute()
	{
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The error dialog of a failed task: PhotoUtils' message for the failure, or else its text.
	 */
	protected static void errorDialog(Activity activity, UserException exception)
	{
		String message = PhotoUtils.exceptionMessage(activity, exception, null);
		if (message != null)
			SharedConstants.okDialog(activity, activity.getResources().getString(R.string.dialog_error), message);
		else
			Constants.showOKDialog(activity, R.string.dialog_error, exception.getResourceText());
	}
}
