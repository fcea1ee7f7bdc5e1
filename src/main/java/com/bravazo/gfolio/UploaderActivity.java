/*
 * Runs the upload screen as two tabs: tab 0 shows the target folder and the pick button, and tab 1
 * holds the queue fragment. That fragment is added only after SyncService binds. The folder id and
 * title are kept per user under "UploadGallery" and "UploadGalleryTitle" plus the current user
 * name, and picking is enabled only while an id is stored. Picked URIs become UploadData items
 * with display name and size and go to SyncService in one start intent, after which the queue tab
 * is selected. The binding made in onCreate is undone in onDestroy.
 */
package com.bravazo.gfolio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.TextView;


import com.bravazo.gfolio.data.UploadData;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

/**
 * Uploads photos and videos of the device to a Google Drive folder through SyncService. Tab 0
 * shows the target folder (prefs "UploadGallery" / "UploadGalleryTitle" + current user; the
 * folder button chooses another in AlbumSelector) and picks the items; tab 1 hosts the
 * UploadingActivity fragment with the queue. The screen binds SyncService; m_service is its
 * binder once connected. Extras: pickPhotos (open the picker at once), TAB (the tab to show).
 */
public class UploaderActivity extends UploadActivity implements ServiceConnection
{
	/**
	 * These codes separate the picker result from the folder chooser result in onActivityResult.
	 */
	static final int REQUEST_PICK = 1;
	static final int REQUEST_FOLDER = 2;

	/**
	 * Public. Null before the service connects and again after it disconnects.
	 */
	public SyncServiceBinder m_service = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.uploader);
		setToolbar(getText(R.string.menu_uploads));

		TabLayout tabs = findViewById(R.id.tabs);
		tabs.addTab(tabs.newTab().setText(R.string.menu_upload));
		tabs.addTab(tabs.newTab().setText(R.string.menu_uploads));
		// Only a change of tab needs work; reselecting or leaving a tab does nothing.
		tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
		{
			@Override
			public void onTabSelected(TabLayout.Tab tab)
			{
				showTab(tab.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab)
			{
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab)
			{
			}
		});
		findViewById(R.id.upload_folder).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// AlbumSelector's result carries the folder's id and title, which are read back in
				// onActivityResult.
				startActivityForResult(new Intent(UploaderActivity.this, AlbumSelector.class), REQUEST_FOLDER);
			}
		});
		findViewById(R.id.upload_pick).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pickPhotos();
			}
		});
		// Before any folder is chosen, the label is empty and the pick button is disabled.
		showFolder();
		// Any TAB value other than 1, such as 5 or a missing extra, selects tab 0.
		tabs.getTabAt(getIntent().getIntExtra("TAB", 0) == 1 ? 1 : 0).select();
		// Called directly because selecting the tab that is already selected (tab 0, selected when
		// first added) fires no onTabSelected, so the pages would not be set.
		showTab(tabs.getSelectedTabPosition());

		bindService(new Intent(this, SyncService.class), this, Context.BIND_AUTO_CREATE);
		// Only on a fresh start, so recreating the screen does not reopen the picker.
		if (savedInstanceState == null && getIntent().getBooleanExtra("pickPhotos", false))
			pickPhotos();
	}

	private void showTab(int position)
	{
		// Positions 0 and 1 each show one page and hide the other.
		findViewById(R.id.upload_page).setVisibility(position == 0 ? View.VISIBLE : View.GONE);
		findViewById(R.id.uploading).setVisibility(position == 1 ? View.VISIBLE : View.GONE);
	}

	private String userSuffix()
	{
		// With no current user the suffix is empty, so the keys are the bare names.
		String currentUser = PreferenceManager.getDefaultSharedPreferences(this).getString("currentUser", null);
		return currentUser != null ? currentUser : "";
	}

	private void showFolder()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String title = prefs.getString("UploadGalleryTitle" + userSuffix(), null);
		((TextView) findViewById(R.id.locationLabel)).setText(title != null ? title : "");
		// Enabled only while a folder id is stored for this user.
		findViewById(R.id.upload_pick).setEnabled(prefs.getString("UploadGallery" + userSuffix(), null) != null);
	}

	/**
	 * Opens the system picker for photos and videos, several at a time.
	 */
	public void pickPhotos()
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/*", "video/*" });
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		// CATEGORY_OPENABLE asks for URIs that can be opened as streams; queue then queries them
		// for name and size.
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(intent, REQUEST_PICK);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancel or a missing result ends here for both request codes.
		if (resultCode != RESULT_OK || data == null)
			return;
		if (requestCode == REQUEST_FOLDER)
		{
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			// Saved under the current user's keys, so each user keeps a separate folder.
			editor.putString("UploadGallery" + userSuffix(), data.getStringExtra("id"));
			editor.putString("UploadGalleryTitle" + userSuffix(), data.getStringExtra("title"));
			SDKHelper.commit(editor);
			showFolder();
		}
		else if (requestCode == REQUEST_PICK)
		{
			ArrayList<Uri> uris = new ArrayList<Uri>();
			// Multiple picks come back in ClipData, and a single pick may set only getData, so
			// both are checked. Example: three photos give a ClipData of 3 items and 3 URIs.
			if (data.getClipData() != null)
			{
				for (int i = 0; i < data.getClipData().getItemCount(); i++)
					uris.add(data.getClipData().getItemAt(i).getUri());
			}
			else if (data.getData() != null)
				uris.add(data.getData());
			// An empty list is allowed; queue returns at once.
			queue(uris);
		}
	}

	/**
	 * Hands the items to SyncService as uploads into the target folder and shows the queue.
	 */
	void queue(ArrayList<Uri> uris)
	{
		if (uris.isEmpty())
			return;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		ArrayList<UploadData> uploads = new ArrayList<UploadData>();
		for (Uri uri : uris)
		{
			UploadData upload = new UploadData();
			upload.m_url = uri.toString();
			// The folder is read for each item, but every item in one call gets the same values.
			upload.m_album = prefs.getString("UploadGallery" + userSuffix(), null);
			upload.m_albumTitle = prefs.getString("UploadGalleryTitle" + userSuffix(), null);
			// try-with-resources closes the cursor, and a null cursor is handled below. Index 0 is
			// the name and 1 the size, in projection order.
			try (Cursor cursor = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, null, null, null))
			{
				if (cursor != null && cursor.moveToFirst())
				{
					upload.m_caption = cursor.getString(0);
					upload.m_size = cursor.getLong(1);
				}
			}
			catch (RuntimeException e)
			{
				// If the provider refuses the query, the item is logged and still queued, without
				// caption or size.
				com.bravazo.gfolio.operations.Bravazo.log("", e);
			}
			uploads.add(upload);
		}
		Intent intent = new Intent(this, SyncService.class);
		// The list goes through putExtra's Serializable overload, so each UploadData must be
		// serializable.
		intent.putExtra("UploadData", uploads);
		startService(intent);
		((TabLayout) findViewById(R.id.tabs)).getTabAt(1).select();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder)
	{
		// A binder of another type is ignored: m_service stays null and no queue fragment is
		// added.
		if (!(binder instanceof SyncServiceBinder))
			return;
		m_service = (SyncServiceBinder) binder;
		// the queue fragment waits for the binder, so it is added once the service is bound
		if (getSupportFragmentManager().findFragmentById(R.id.uploading) == null && !isFinishing())
			getSupportFragmentManager().beginTransaction().add(R.id.uploading, new UploadingActivity()).commitAllowingStateLoss();
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		// The queue fragment stays added; only the binder reference is dropped.
		m_service = null;
	}

	@Override
	protected void onDestroy()
	{
		try
		{
			// IllegalArgumentException from an unregistered connection is logged so teardown still
			// completes.
			unbindService(this);
		}
		catch (IllegalArgumentException e)
		{
			com.bravazo.gfolio.operations.Bravazo.log("", e);
		}
		super.onDestroy();
	}
}
