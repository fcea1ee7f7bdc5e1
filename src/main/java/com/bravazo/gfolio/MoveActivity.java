/*
 * Lets the user pick a destination album and then moves, or with the "copy" extra copies, the
 * images passed in the intent into it. onCreate reads the account, source album, images and copy
 * flag. It loads the albums, drops unsuitable ones and shows a close-only screen if none remain.
 * The spinner normally shows a single album: touching it opens AlbumSelector, and onActivityResult
 * swaps in a one-entry adapter for the chosen or newly created album. The last destination is
 * remembered per user in default preferences, and the move button hands the work and a progress
 * dialog to MoveAsyncTask.
 */
package com.bravazo.gfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.adapters.AlbumListAdapter;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.SnapAlbumOperations;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.gfolio.tasks.MoveAsyncTask;
import com.bravazo.sharedlibrary.LocalTabHelper;

import java.util.ArrayList;

public class MoveActivity extends SnapCompatLockActivity implements IProgress
{
	/**
	 * Set by setProgress when a move starts and cleared by stopProgress, which onPause calls.
	 */
	private MaterialDialog m_progressDialog = null;
	private String m_originalId = null;
	private Account m_account = null;
	/**
	 * Stops repeated touch events from launching AlbumSelector more than once; onActivityResult
	 * clears it for every result.
	 */
	private boolean m_waitingForResult = false;
	/**
	 * Id of the destination currently shown in the spinner; it is sent to AlbumSelector as "path".
	 */
	private String m_selectedId = null;
	/**
	 * Taken from the "copy" extra; it switches the labels and is passed on to MoveAsyncTask.
	 */
	private boolean m_copy = false;

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.move);
		SDKHelper.homeUp(this);
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				MoveActivity.this.finish();
			}
		});

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
		m_account = (Account) this.getIntent().getSerializableExtra("account");
		final SnapAlbum originalAlbum = (SnapAlbum) this.getIntent().getSerializableExtra("album");
		final Object[] images = (Object[]) this.getIntent().getSerializableExtra("image");
		m_copy = this.getIntent().getBooleanExtra("copy", false);

		Bravazo bravazo = Bravazo.getInstance(this, m_account);

		// The "album" extra is required: if it is missing, originalAlbum is null and this line
		// throws.
		m_originalId = (String) originalAlbum.get("id");
		if (m_copy)
		{
			TextView locationLabel = (TextView) findViewById(R.id.locationLabel);
			locationLabel.setText(R.string.copy_files_location);
		}
		try
		{
			SnapAlbum[] allAlbums = Bravazo.filterAlbums(bravazo.getAlbums(this, 0, false, true, true, LocalTabHelper.activeTab(this)));
			ArrayList<SnapAlbum> albumList = new ArrayList<SnapAlbum>();
			for (SnapAlbum album : allAlbums)
			{
				// Keeps only albums other than the source album, ones not flagged by isOtherAlbum,
				// and ones that are not the root photos album.
				if (!m_originalId.equals(album.get("id")) && !SnapAlbumOperations.isOtherAlbum(album) && !album.isRootPhotos())
					albumList.add(album);
			}

			// With no candidates, the spinner is hidden and the move button becomes a close button
			// returning RESULT_CANCELED. The return also skips the move listener installed below,
			// so the button keeps this close behaviour.
			if (albumList.size() == 0)
			{
				this.findViewById(R.id.spinnerlayout).setVisibility(View.GONE);
				Button move = (Button) findViewById(R.id.move);
				move.setText(R.string.dialog_close);
				move.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						MoveActivity.this.setResult(RESULT_CANCELED);
						MoveActivity.this.finish();
					}
				});
				TextView locationLabel = (TextView) findViewById(R.id.locationLabel);
				locationLabel.setText(R.string.error_noalbums);
				return;
			}
			SnapAlbum[] albums = new SnapAlbum[albumList.size()];
			albumList.toArray(albums);

			final Spinner galleries = (Spinner) findViewById(R.id.galleries);
			galleries.setAdapter(new AlbumListAdapter(this, bravazo, albums, false, true));
			galleries.setPrompt(this.getResources().getString(R.string.sets));
			// Touching the spinner opens the album selector instead of the dropdown
			galleries.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// Returning true consumes the touch so the spinner's own dropdown never opens;
					// while a selector result is pending, the touch is left unhandled.
					if (!m_waitingForResult)
					{
						event.getAction();
						m_waitingForResult = true;
						Intent intent = new Intent();
						intent.setClass(MoveActivity.this, AlbumSelector.class);
						intent.putExtra("path", m_selectedId);
						startActivityForResult(intent, Constants.ACTIVITY_SELECT);
						return (true);
					}
					return (false);
				}
			});

			// The key is suffixed with the current user so each user keeps a separate last
			// destination; with no user, the key is just "movealbum".
			String user = prefs.getString("currentUser", null);
			if (user == null)
				user = "";
			String savedAlbumId = prefs.getString("movealbum" + user, null);

			int found = -1;
			// A saved destination is reused only if it is not the source album; a one-entry
			// placeholder album built from the saved id and title replaces the full list.
			if (savedAlbumId != null && !savedAlbumId.equals(m_originalId))
			{
				SnapAlbum savedAlbum = new SnapAlbum();
				savedAlbum.put("id", savedAlbumId);
				savedAlbum.put("type", "folder");
				String title = prefs.getString("movealbumtitle" + user, null);
				savedAlbum.put("title", title);

				SnapAlbum[] list = {savedAlbum};
				galleries.setAdapter(new AlbumListAdapter(this, Bravazo.getInstance(this, Account.restore(this)), list));
				m_selectedId = savedAlbumId;
				found = 0;
			}
			// found is 0 only when the saved album was used. Example: saved "abc", source "xyz"
			// selects "abc"; with no saved id, the first filtered album is selected.
			if (found != -1)
			{
				m_selectedId = savedAlbumId;
				galleries.setSelection(found, false);
			}
			else
			{
				m_selectedId = (String) albums[0].get("id");
				// albums cannot be empty here because the empty case returned earlier.
				galleries.setSelection(0, false);
			}
			ImageButton createAlbum = (ImageButton) findViewById(R.id.create);
			createAlbum.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Intent intent = new Intent(MoveActivity.this, CreateAlbumActivity.class);
					intent.putExtra("account", m_account);
					intent.putExtra("refresh", true);
					// The new album is created under whichever album the spinner currently shows.
					SnapAlbum item = (SnapAlbum) galleries.getSelectedItem();
					intent.putExtra("basePath", (String) item.get("id"));
					intent.putExtra("baseTitle", (String) item.get("title"));
					MoveActivity.this.startActivityForResult(intent, Constants.ACTIVITY_CREATE);
				}
			});
		}
		catch (UserException e)
		{
			// Execution continues after the error, so the move listener is still installed; with
			// no adapter the spinner returns no selected item and a click does nothing.
			Constants.showError(this, e.getResourceText(), Constants.DURATION_ERROR);
		}
		final Button done = (Button) findViewById(R.id.move);
		done.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Spinner spinner = (Spinner) findViewById(R.id.galleries);
				SnapAlbum album = (SnapAlbum) spinner.getSelectedItem();
				if (album == null)
					return;

				String user = prefs.getString("currentUser", null);
				if (user == null)
					user = "";
				// The chosen destination is saved before the task starts, so the next opening
				// preselects it.
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("movealbum" + user, (String) album.get("id"));
				edit.putString("movealbumtitle" + user, (String) album.get("title"));
				SDKHelper.commit(edit);

				// The extra arrives as Object[] and each element is cast; any element that is not
				// a SnapImage throws ClassCastException.
				SnapImage[] selectedImages = new SnapImage[images.length];
				for (int i = 0; i < images.length; ++i)
				{
					selectedImages[i] = (SnapImage) images[i];
				}
				MaterialDialog progressDialog;
				if (m_copy)
					progressDialog = MyProgressDialog.show(MoveActivity.this, getString(R.string.app_name),
							getString(R.string.copying), true, false);
				else
					progressDialog = MyProgressDialog.show(MoveActivity.this, getString(R.string.app_name),
							getString(R.string.moving), true, false);
				// Registers the dialog so stopProgress can dismiss it; the same dialog is also
				// passed to MoveAsyncTask.
				MoveActivity.this.setProgress(progressDialog);
				new MoveAsyncTask(MoveActivity.this, bravazo, originalAlbum, album, selectedImages, progressDialog, m_copy)
						.execute();
			}
		});

		if (m_copy)
			done.setText(R.string.copy_files);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		m_waitingForResult = false;
		if (requestCode == Constants.ACTIVITY_CREATE)
		{
			// After a create, the spinner shows only the new album and that album becomes the
			// destination.
			if (resultCode == Constants.RESULT_CREATED)
			{
				if (intent != null)
				{
					String id = intent.getStringExtra("id");
					Spinner spinner = (Spinner) findViewById(R.id.galleries);
					SnapAlbum album = new SnapAlbum();
					album.put("id", id);
					album.put("type", "folder");
					album.put("title", intent.getStringExtra("title"));
					SnapAlbum[] list = {album};
					spinner.setAdapter(new AlbumListAdapter(this, Bravazo.getInstance(this, Account.restore(this)), list));
					m_selectedId = id;
					spinner.setSelection(0);
				}
			}
		}
		if (requestCode == 98)
		{
			if (resultCode == RESULT_OK)
			{
				finish();
			}
		}
		else if (requestCode == Constants.ACTIVITY_SELECT)
		{
			if (resultCode == RESULT_OK)
			{
				if (intent != null)
				{
					PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());

					String path = intent.getStringExtra("id");
					// If the selector returns no id, the session value "startingLocation" is used,
					// with "root" as its default.
					if (path == null)
						path = SDKHelper.getSessionString(this, "startingLocation", "root");
					if (path != null)
					{
						SnapAlbum album = new SnapAlbum();
						album.put("id", path);
						album.put("type", "folder");
						album.put("title", intent.getStringExtra("title"));
						SnapAlbum[] list = {album};
						Spinner spinner = (Spinner) findViewById(R.id.galleries);
						Bravazo bravazo = Bravazo.getInstance(this, m_account);
						spinner.setAdapter(new AlbumListAdapter(this, bravazo, list));
						spinner.setSelection(0);
						m_selectedId = path;
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	public void stopProgress()
	{
		// Nulling the field after dismissing makes repeated calls harmless; a failed dismiss is
		// logged and ignored.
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

	public void setProgress(MaterialDialog dialog)
	{
		m_progressDialog = dialog;
	}

	@Override
	protected void onPause()
	{
		// Any move dialog still showing is dismissed whenever the activity pauses.
		stopProgress();
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		// The home/up button simply closes the screen without a result.
		case android.R.id.home:
			finish();
			return (true);
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
