package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.bravazo.gfolio.IProgress;
import com.bravazo.gfolio.R;
import com.bravazo.sharedlibrary.Logger;

/**
 * Shares the debug log collected in Logger.logBuilder (filled while debug logging is on) as plain
 * text, headed by the device and Android version. The user picks where it goes in the chooser.
 */
public class SendLogsAsyncTask extends CustomAsyncTask<Object, Void, String>
{
	private Activity m_activity;

	public SendLogsAsyncTask(Activity activity)
	{
		m_activity = activity;
	}

	@Override
	protected String doInBackground(Object... params)
	{
		StringBuilder text = new StringBuilder();
		text.append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append(", Android ").append(Build.VERSION.RELEASE).append(" (").append(Build.VERSION.SDK_INT).append(")\n\n");
		// Logger appends under this lock.
		synchronized (Logger.class)
		{
			text.append(Logger.logBuilder);
		}
		return text.toString();
	}

	@Override
	protected void onPostExecute(String text)
	{
		((IProgress) m_activity).stopProgress();
		if (!isCancelled())
		{
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, m_activity.getString(R.string.app_name) + " logs");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			m_activity.startActivity(Intent.createChooser(intent, m_activity.getString(R.string.menu_sendlogs)));
		}
	}
}
