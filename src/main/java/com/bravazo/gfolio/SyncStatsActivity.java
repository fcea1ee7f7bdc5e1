/*
 * Shows sync statistics, with a button to sync now and a button to delete downloads. The screen
 * binds SyncService in onCreate and registers itself as the download listener once connected. Each
 * downloadsChanged callback, which may arrive off the UI thread, is posted to the UI thread and
 * re-runs populate. populate reads per-user totals keyed by a SyncService constant plus the
 * current user name, and puts the service's last status first when one is available. onDestroy
 * removes the listener before unbinding.
 */
package com.bravazo.gfolio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;


import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.tasks.DeleteDownloadsAsyncTask;
import com.bravazo.sharedlibrary.SystemUtils;

import java.util.Date;

/**
 * The state of the offline sync ("auto offline"): SyncService's last message and the totals it
 * stores per user (SyncDate, SyncAlbums, SyncThumbnails, SyncPrints, SyncThumbSize,
 * SyncPrintSize). The screen binds SyncService and is told of changes. Sync now starts a forced
 * pass ("forceon", also at once with the extra startSync); delete empties the download folder
 * (DeleteDownloadsAsyncTask), which recounts.
 */
public class SyncStatsActivity extends ProgressActivity implements ServiceConnection, DownloadServiceListener
{
	/**
	 * Null until onServiceConnected and again after a disconnect. While null, populate leaves out
	 * the status line.
	 */
	private SyncServiceBinder m_service = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.syncstats);
		setToolbar(getText(R.string.settings_autostats));

		findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only starts the service. The text changes later, through populate from callbacks
				// or the connection.
				startSync();
			}
		});
		findViewById(R.id.delete).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MaterialDialog dialog = new MaterialDialog.Builder(SyncStatsActivity.this)
					.content(R.string.sync_delete_sure)
					.positiveText(R.string.dialog_yes)
					.negativeText(R.string.dialog_no)
					.onPositive(new MaterialDialog.SingleButtonCallback()
					{
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which)
						{
							// Runs only on the positive button; "no" just closes the dialog.
							deleteDownloads();
						}
					})
					.build();
				dialog.show();
			}
		});
		// BIND_AUTO_CREATE creates the service if it is not running. The connection arrives later,
		// so the populate below first runs without a status.
		bindService(new Intent(this, SyncService.class), this, Context.BIND_AUTO_CREATE);
		// savedInstanceState is null only on the first creation, so recreating the screen after a
		// rotation does not force a second sync.
		if (savedInstanceState == null && getIntent().getBooleanExtra("startSync", false))
			startSync();
		populate();
	}

	void startSync()
	{
		Intent intent = new Intent(this, SyncService.class);
		intent.putExtra("forceon", true);
		startService(intent);
	}

	void deleteDownloads()
	{
		// The dialog is not cancelable (last argument false) while the task deletes.
		setProgress(MyProgressDialog.show(this, getString(R.string.app_name), getString(R.string.deleting), true, false));
		new DeleteDownloadsAsyncTask(this).execute();
	}

	/**
	 * Shows the service's last message and the stored totals of the current user.
	 */
	public void populate()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// With no current user the suffix is empty, so the keys are the bare constants.
		String user = prefs.getString("currentUser", null);
		if (user == null)
			user = "";
		// 0 means no sync date has been stored, and it shows as "-".
		long date = prefs.getLong(SyncService.SYNC_DATE + user, 0);
		String status = m_service != null ? m_service.getLastStatus() : null;
		// The arguments must follow the placeholders of R.string.sync_stats: date, albums,
		// thumbnails, thumbnail size, prints, print size.
		String text = getString(R.string.sync_stats,
			date > 0 ? DateFormat.getDateFormat(this).format(new Date(date)) + " " + DateFormat.getTimeFormat(this).format(new Date(date)) : "-",
			prefs.getInt(SyncService.SYNC_ALBUMS + user, 0),
			prefs.getInt(SyncService.SYNC_THUMBNAILS + user, 0),
			SystemUtils.convertBytesToReadableSize(prefs.getLong(SyncService.SYNC_THUMBSIZE + user, 0)),
			prefs.getInt(SyncService.SYNC_PRINTS + user, 0),
			SystemUtils.convertBytesToReadableSize(prefs.getLong(SyncService.SYNC_PRINTSIZE + user, 0)));
		// Example: a status "Done" gives "Done", a blank line, then the totals.
		if (status != null)
			text = status + "\n\n" + text;
		((TextView) findViewById(R.id.text)).setText(text);
	}

	@Override
	public void downloadsChanged()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The callback can come after finish; no redraw then.
				if (!isFinishing())
					populate();
			}
		});
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder)
	{
		// A binder of another type is ignored and m_service stays null.
		if (!(binder instanceof SyncServiceBinder))
			return;
		m_service = (SyncServiceBinder) binder;
		// Registered before populate, so the first redraw with status already has the listener in
		// place.
		m_service.setDownloadServiceListener(this);
		populate();
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		m_service = null;
	}

	@Override
	protected void onDestroy()
	{
		// Removed first, so the service has no listener left pointing at this destroyed screen.
		if (m_service != null)
			m_service.removeDownloadServiceListener();
		try
		{
			// unbindService throws IllegalArgumentException for a connection that is not
			// registered. It is logged so teardown still completes.
			unbindService(this);
		}
		catch (IllegalArgumentException e)
		{
			Bravazo.log("", e);
		}
		super.onDestroy();
	}
}
