package com.bravazo.gfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;


import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.gfolio.tasks.BrowseAlbumsAsyncTask;
import com.bravazo.sharedlibrary.LocalTabHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a folder: starts at the root albums, a tap on a folder opens it, Back goes up, and the
 * choose button returns the folder shown (RESULT_OK with "id", "title" and, for a local folder,
 * "path"). With the extra "action" ACTION_SET_STARTING_FOLDER the choice also becomes the
 * starting folder of the active tab; otherwise folders of the Google account are browsed (move
 * and copy, upload target, slideshow music with the extra "music": folders only).
 */
public class AlbumSelector extends ProgressActivity
{
	public static final String ACTION_SET_STARTING_FOLDER = "setStartingFolder";

	/** The folder shown, as BrowseAlbumsAsyncTask sets it: its id, its label, a local folder's path. */
	public String m_newFolder = null;
	public String m_newFolderLabel = null;
	public String m_newFolderPath = null;

	private final List<SnapAlbum> m_path = new ArrayList<SnapAlbum>();
	private int m_sourceType = LocalTabHelper.TYPE_SERVICE;
	private boolean m_music = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.albumselector);
		setToolbar(getText(R.string.sets));

		if (ACTION_SET_STARTING_FOLDER.equals(getIntent().getStringExtra("action")))
			m_sourceType = LocalTabHelper.activeTab(this);
		m_music = getIntent().getBooleanExtra("music", false);
		if (Bravazo.INSTANCE == null)
		{
			Account account = Account.restore(this);
			Bravazo.getInstance(this, account != null ? account : new Account());
		}

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				SnapImage item = (SnapImage) parent.getAdapter().getItem(position);
				SnapAlbum album = null;
				if (item instanceof SnapAlbum)
					album = (SnapAlbum) item;
				else if (item.isAlbum() || "folder".equals(item.get("type")))
					album = item.toAlbum();
				if (album != null)
				{
					m_path.add(album);
					browse();
				}
			}
		});
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		findViewById(R.id.selector_choose).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				choose();
			}
		});
		browse();
	}

	public ListView getListView()
	{
		return (ListView) findViewById(R.id.list);
	}

	public void setListAdapter(ListAdapter adapter)
	{
		getListView().setAdapter(adapter);
		((TextView) findViewById(R.id.locationLabel)).setText(m_newFolderLabel);
	}

	/**
	 * Lists the folder at the end of the path, or the root albums.
	 */
	private void browse()
	{
		stopProgress();
		setProgress(MyProgressDialog.show(this, getString(R.string.app_name), getString(R.string.loading), true, false));
		SnapAlbum album = m_path.isEmpty() ? null : m_path.get(m_path.size() - 1);
		new BrowseAlbumsAsyncTask(this, album, m_sourceType, m_music).execute();
	}

	/**
	 * Returns the folder shown; as starting folder it is stored for the tab first (the service
	 * tab keeps it in the session, the other tabs in their prefs).
	 */
	void choose()
	{
		if (m_newFolder == null)
			return;
		if (ACTION_SET_STARTING_FOLDER.equals(getIntent().getStringExtra("action")))
		{
			if (m_sourceType == LocalTabHelper.TYPE_SERVICE)
			{
				SDKHelper.setSessionString(this, "startingLocation", m_newFolder);
				SDKHelper.setSessionString(this, "startingLocationLabel", m_newFolderLabel);
			}
			else
			{
				// the tab's key prefix, as LocalTabHelper builds its keys
				String prefix = LocalTabHelper.sortAlbumsVariable(this, m_sourceType).replace("sortAlbums", "");
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
				editor.putString(prefix + "startingLocation", m_newFolder);
				editor.putString(prefix + "startingLocationLabel", m_newFolderLabel);
				SDKHelper.commit(editor);
			}
		}
		Intent result = new Intent();
		result.putExtra("id", m_newFolder);
		result.putExtra("title", m_newFolderLabel);
		result.putExtra("path", m_newFolderPath);
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	public void onBackPressed()
	{
		if (m_path.isEmpty())
		{
			super.onBackPressed();
			return;
		}
		m_path.remove(m_path.size() - 1);
		browse();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy()
	{
		stopProgress();
		super.onDestroy();
	}
}
