/*
 * Lists the active tab's albums with slideshow check marks and writes the tab's selection mode on
 * each change. The albums are read on a background thread and the adapter is built on the UI
 * thread. Until then m_adapter is null, which is why the two buttons check it. A tap on an item or
 * deselect all sets mode 1, and select all sets mode 0. The adapter is cancelled when the screen
 * is destroyed.
 */
package com.bravazo.gfolio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;


import com.bravazo.gfolio.adapters.AlbumListAdapter;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.sharedlibrary.LocalTabHelper;

/**
 * Chooses the albums of the active tab that slideshows show. While the tab's "selectAlbum" pref
 * is 0 every album is shown; a change stores the chosen ids (AlbumListAdapter.slideshowSave) and
 * sets it to 1, as SelectAlbumActivity.buildSlideshowForTab and BuildSlideshowAsyncTask read it.
 */
public class SlideshowAlbumsActivity extends SnapCompatLockActivity
{
	/**
	 * Null until load finishes. Before then the list has no rows to tap, so only the buttons check
	 * for null.
	 */
	private AlbumListAdapter m_adapter = null;
	/**
	 * Read once in onCreate. The selection pref key and the album query both use it.
	 */
	private int m_tab;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slideshowalbums);
		setToolbar(getText(R.string.menu_select_folders));
		m_tab = LocalTabHelper.activeTab(this);

		((ListView) findViewById(R.id.list)).setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				m_adapter.slideshowToggleSelection(position);
				// Any single toggle moves the tab to mode 1, so slideshows use the chosen ids from
				// then on.
				selectionMode(1);
			}
		});
		findViewById(R.id.selectAll).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (m_adapter == null)
					return;
				m_adapter.slideshowSelectAll(true);
				// Select all goes back to mode 0, the show-everything state, instead of keeping
				// every id as a choice.
				selectionMode(0);
			}
		});
		findViewById(R.id.deselectall).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (m_adapter == null)
					return;
				m_adapter.slideshowDeselectAll(true);
				// Deselect all keeps mode 1, so an empty selection stays an explicit choice and is
				// not read as "all".
				selectionMode(1);
			}
		});
		load();
	}

	private void selectionMode(int mode)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putInt(LocalTabHelper.selectAlbumVariable(this, m_tab), mode);
		SDKHelper.commit(editor);
		// Redraws the rows so the check marks match the new state.
		m_adapter.notifyDataSetChanged();
	}

	/**
	 * The albums slideshows start from: the service tab's starting albums, another tab's root
	 * albums; read off the main thread.
	 */
	private void load()
	{
		Account account = Account.restore(this);
		// Reuses the running Bravazo instance if there is one. Otherwise it builds one from the
		// restored account, or from a new Account when none was saved.
		final Bravazo bravazo = Bravazo.INSTANCE != null ? Bravazo.INSTANCE : Bravazo.getInstance(this, account != null ? account : new Account());
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				SnapImage[] albums = null;
				try
				{
					if (m_tab == LocalTabHelper.TYPE_SERVICE)
						albums = bravazo.getStartingAlbums(SlideshowAlbumsActivity.this, false, m_tab);
					else
						albums = bravazo.getRootAlbums(SlideshowAlbumsActivity.this, 0, false, m_tab);
				}
				catch (UserException e)
				{
					// A failed read is logged and the list is shown empty.
					Bravazo.log("", e);
				}
				// Turns a null result into an empty array, so the adapter never receives null.
				final SnapImage[] result = albums != null ? albums : new SnapImage[0];
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// The screen may have closed while the thread ran; building the adapter
						// then would touch a finished activity.
						if (isFinishing())
							return;
						m_adapter = new AlbumListAdapter(SlideshowAlbumsActivity.this, bravazo, result, true, true);
						// Stored selections are loaded only in mode 1. In mode 0 the list is shown
						// without them.
						if (PreferenceManager.getDefaultSharedPreferences(SlideshowAlbumsActivity.this).getInt(LocalTabHelper.selectAlbumVariable(SlideshowAlbumsActivity.this, m_tab), 0) != 0)
							m_adapter.slideshowLoad();
						((ListView) findViewById(R.id.list)).setAdapter(m_adapter);
					}
				});
			}
		}).start();
	}

	@Override
	protected void onDestroy()
	{
		// The adapter exists only if load reached the UI step, so it is cancelled only then.
		if (m_adapter != null)
			m_adapter.cancel();
		super.onDestroy();
	}
}
