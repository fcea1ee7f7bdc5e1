package com.bravazo.gfolio;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.adapters.AlbumListAdapter;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.SnapAlbumOperations;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.tasks.GetAlbumsAsyncTask;
import com.bravazo.gfolio.tasks.SaveAlbumAsyncTask;
import com.bravazo.gfolio.tasks.StartSlideshowTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.DLNADiscoverConnections;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.LoadLocalPhotos;
import com.bravazo.sharedlibrary.LoadSMBPhotos;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.tasks.SMBThumbBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.ThumbBaseAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectAlbumActivity extends CastActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback
{
	private Bravazo	                        m_bravazo              = null;
	int 										mCurrentSort			= -1;
	private LocalTabHelper						mLocalTabHelper;

	/**
	 * Builds the albums a slideshow plays for one tab. The result is never null, but it may be
	 * empty.
	 */
	public static List<SnapAlbum> buildSlideshowForTab(Context context, Bravazo bravazo, int photosType) throws UserException
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		List<SnapAlbum> albums = new ArrayList<SnapAlbum>();
		// Sources that cannot be read yield an empty list: network needs an active SMB connection,
		// DLNA an active DLNA connection, and local the photo permission. Any other type passes
		// this guard.
		if ((photosType != LocalTabHelper.TYPE_NETWORK || LoadSMBPhotos.activeConnection(context) != null) && (photosType != LocalTabHelper.TYPE_DLNA || DLNADiscoverConnections.activeConnection(context) != null) && (photosType != LocalTabHelper.TYPE_LOCAL || LoadLocalPhotos.hasLocalPhotosPermission(context)))
		{
			if (photosType == LocalTabHelper.TYPE_NETWORK || photosType == LocalTabHelper.TYPE_LOCAL || photosType == LocalTabHelper.TYPE_DLNA)
			{
				SnapAlbum[] locals = bravazo.getRootAlbums(context, 0, false, photosType);

				HashMap<Integer, Integer> selected = new HashMap<Integer, Integer>();

				// A nonzero preference switches to selection mode, where slideshowLoad fills in
				// the chosen indexes.
				if (prefs.getInt(LocalTabHelper.selectAlbumVariable(context, photosType), 0) != 0)
					AlbumListAdapter.slideshowLoad(context, selected, locals, photosType);

				int ix = 0;
				for (SnapImage al : locals)
				{
					if (al instanceof SnapAlbum || al.isAlbum())
					{
						// An empty selection means every album entry is taken.
						if (selected.isEmpty() || selected.containsKey(ix))
						{
							if (al instanceof SnapAlbum)
								albums.add((SnapAlbum) al);
							else
								albums.add(al.toAlbum());
						}
					}
					// The index advances for every entry, including non-albums, so that it matches
					// array positions, as the keys filled by slideshowLoad do. For example, with a
					// photo at 0 and albums at 1 and 2, selecting key 2 picks only the second
					// album.
					++ix;
				}
				// Without a selection, a folder album for the starting location is appended after
				// the listed entries.
				if (prefs.getInt(LocalTabHelper.selectAlbumVariable(context, photosType), 0) == 0 )
				{
					String start = LocalTabHelper.getLocalStartingLocation(context, photosType, "root");
					SnapAlbum rootAlbum = new SnapAlbum();
					rootAlbum.put("id", start);
					rootAlbum.put("type", "folder");
					rootAlbum.put(PhotoUtils.getPROP_LOCAL_TYPE(), photosType);

					if (photosType == LocalTabHelper.TYPE_NETWORK)
					{
						// The network root gets its SMB values copied into its map. The other
						// local types use path "/".
						LoadSMBPhotos.loadIntoAlbumMap(context, rootAlbum.m_data);
					}
					else
					{
						rootAlbum.put("path", "/");
					}
					albums.add(rootAlbum);
				}
			}
			else
			{
				// A null result from getStartingAlbums leaves the list empty.
				SnapAlbum[] sas = bravazo.getStartingAlbums(context, false, photosType);
				if (sas != null)
				{
					if (prefs.getInt(LocalTabHelper.selectAlbumVariable(context, photosType), 0) == 0 )
					{
						for (SnapAlbum sa : sas)
						{
							if (!SnapAlbumOperations.isOtherAlbum(sa))
								albums.add(sa);
						}
						String root = SDKHelper.getSessionString(context, "startingLocation", "root");
						// The root entry is added only when the start is "/", "root", or contains
						// "_root".
						if (root.equals("/") || root.equals("root") || root.contains("_root"))
						{
							SnapAlbum rootAlbum = new SnapAlbum();
							rootAlbum.put("id", "root");
							rootAlbum.put("type", "folder");
							rootAlbum.put("title", root);
							albums.add(rootAlbum);
						}
					}
					else
					{
						HashMap<Integer, Integer> selected = new HashMap<Integer, Integer>();

						AlbumListAdapter.slideshowLoad(context, selected, sas, photosType);

						int ix = 0;
						for (SnapImage al : sas)
						{
							if (al instanceof SnapAlbum || al.isAlbum())
							{
								if (selected.isEmpty() || selected.containsKey(ix))
								{
									if (al instanceof SnapAlbum)
										albums.add((SnapAlbum) al);
									else
										albums.add(al.toAlbum());
								}
							}
							++ix;
						}
					}
				}
			}
		}
		return albums;
	}
	private void startSlideshow()
	{
		try
		{
			// The slideshow is counted before any albums are built, so a later failure does not
			// undo the count.
			IAP.incrementSlideshow(this);

			stopProgress();
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

			Bravazo.log("Dana - start slideshow start progress");
			m_progressDialog = MyProgressDialog.show(this, getString(com.bravazo.gfolio.R.string.menu_slideshow), getString(com.bravazo.sharedlibrary.R.string
					.loading_photo_data), true, true);

			// Combined mode concatenates local, network, and then either DLNA (when NFOLIO) or
			// service albums. An unavailable source adds nothing.
			if ( prefs.getBoolean("slideshowCombineSources", false) )
			{
				List<SnapAlbum> albums = buildSlideshowForTab(getBaseContext(), m_bravazo, LocalTabHelper.TYPE_LOCAL);
				List<SnapAlbum> networkAlbums = buildSlideshowForTab(getBaseContext(), m_bravazo, LocalTabHelper.TYPE_NETWORK);
				List<SnapAlbum> dlnaAlbums = new ArrayList<SnapAlbum>();
				List<SnapAlbum> serviceAlbums = new ArrayList<SnapAlbum>();
				if ( Constants.NFOLIO )
					dlnaAlbums = buildSlideshowForTab(getBaseContext(), m_bravazo, LocalTabHelper.TYPE_DLNA);
				else
					serviceAlbums = buildSlideshowForTab(getBaseContext(), m_bravazo, LocalTabHelper.TYPE_SERVICE);
				List<SnapAlbum> allAlbums = new ArrayList<SnapAlbum>();
				allAlbums.addAll(albums);
				allAlbums.addAll(networkAlbums);
				allAlbums.addAll(dlnaAlbums);
				allAlbums.addAll(serviceAlbums);

				Bravazo.log("Dana - starting slideshow with " + albums.size() + " local, " + networkAlbums.size() + " network, " + serviceAlbums.size() + " service albums");
				new StartSlideshowTask(this, getBravazo(), allAlbums, true).execute();
			}
			else
			{
				int photosType = LocalTabHelper.activeTab(this);
				if (photosType == LocalTabHelper.TYPE_LOCAL || photosType == LocalTabHelper.TYPE_NETWORK || photosType == LocalTabHelper.TYPE_DLNA)
				{
					List<SnapAlbum> albums = buildSlideshowForTab(getBaseContext(), m_bravazo, photosType);
					new StartSlideshowTask(this, getBravazo(), albums, true).execute();
				}
				else
				{
					if (prefs.getInt(LocalTabHelper.selectAlbumVariable(this, photosType), 0) == 0 )
					{
						SnapAlbum[] sas = m_bravazo.getStartingAlbums(this, false, LocalTabHelper.activeTab(this));
						if (sas != null)
						{
							String start = SDKHelper.getSessionString(this, "startingLocation", "root");
							SDKHelper.getSessionString(this, "startingLocationLabel", "");
							if (!LocalTabHelper.isServicePhotos(this))
							{
								// Outside service photos, the local starting location replaces the
								// session one.
								start = LocalTabHelper.getLocalStartingLocation(this, "root");
								LocalTabHelper.getLocalStartingLocationTitle(this, "");
							}
							List<SnapAlbum> albums = new ArrayList<SnapAlbum>(sas.length);
							for (SnapAlbum sa : sas)
							{
								// An "other" album is still kept when it is itself the starting
								// location.
								if (!SnapAlbumOperations.isOtherAlbum(sa) || start.equals(sa.get("id")))
									albums.add(sa);
							}
							// Here only "/" and "root" add a root entry; "_root" ids do not.
							if (start.equals("/") || start.equals("root"))
							{
								SnapAlbum rootAlbum = new SnapAlbum();
								rootAlbum.put("id", "root");
								rootAlbum.put("type", "folder");
								rootAlbum.put("title", start);
								if (!LocalTabHelper.isServicePhotos(this))
								{
									rootAlbum.put(PhotoUtils.getPROP_LOCAL_TYPE(), LocalTabHelper.activeTab(this));
									if (LocalTabHelper.isNetworkPhotos(this))
										LoadSMBPhotos.loadIntoAlbumMap(this, rootAlbum.m_data);
								}
								albums.add(rootAlbum);
							}

							new StartSlideshowTask(this, getBravazo(), albums, true).execute();
						}
						else
						{
							// With no starting albums, the dialog is closed and no slideshow
							// starts.
							stopProgress();
						}
					}
					else
					{
						// The album source is the current adapter if it is an AlbumListAdapter,
						// then the cached m_albums, and otherwise a fresh root fetch.
						ListAdapter adapter = getListAdapter();
						SnapImage[] albums = null;
						if (adapter instanceof AlbumListAdapter)
						{
							albums = ((AlbumListAdapter) adapter).getAlbums();
						}
						else
						{
							albums = m_albums;
							if (albums == null)
							{
								albums = m_bravazo.getRootAlbums(this, 0, false, LocalTabHelper.activeTab(this));
							}
						}
						HashMap<Integer, Integer> selected = new HashMap<Integer, Integer>();

						AlbumListAdapter.slideshowLoad(this, selected, albums, photosType);

						int ix = 0;
						List<SnapAlbum> slideshowAlbums = new ArrayList<SnapAlbum>();
						for (SnapImage al : albums)
						{
							if (al instanceof SnapAlbum || al.isAlbum())
							{
								if (selected.isEmpty() || selected.containsKey(ix))
								{
									if (al instanceof SnapAlbum)
										slideshowAlbums.add((SnapAlbum) al);
									else
										slideshowAlbums.add(al.toAlbum());
								}
							}
							++ix;
						}
						new StartSlideshowTask(this, getBravazo(), slideshowAlbums, true).execute();
					}
				}
			}
		}
		catch (Throwable e)
		{
			Bravazo.log("", e);
			stopProgress();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		SnapImage si = null;
		// Context menu
		switch (item.getItemId())
		{
			case com.bravazo.gfolio.R.id.save:
				si = (SnapAlbum) getListAdapter().getItem(m_position);
				// A "/" would add a directory level under the download directory. It is replaced
				// so that "A/B" becomes the folder "A B".
				String albumName = ((String) si.get("title")).replace("/", " ");

				new File(SDKHelper.getDownloadDirectory(this), albumName);
				String message = getString(com.bravazo.sharedlibrary.R.string.download_folder_sure);

				MaterialDialog mdialog = new MaterialDialog.Builder(this)
						.title(com.bravazo.gfolio.R.string.menu_savelocally)
						.content(message)
						.positiveText(com.bravazo.gfolio.R.string.dialog_yes)
						.onPositive(new MaterialDialog.SingleButtonCallback()
						{
							@Override
							public void onClick(MaterialDialog dialog, DialogAction which)
							{
								onSave();
							}
						})
						.negativeText(com.bravazo.gfolio.R.string.dialog_no)
						.build();
				mdialog.getWindow().setBackgroundDrawableResource(com.bravazo.gfolio.R.drawable.dialog_corners);
				mdialog.show();

				return (true);
			case com.bravazo.gfolio.R.id.delete:
			{
				si = (SnapImage) getListAdapter().getItem(m_position);
				ImageContextMenu.delete(this, m_bravazo, true, (String) si.get("id"), null);
				return (true);
			}
			case com.bravazo.gfolio.R.id.hide:
			{
				si = (SnapImage) getListAdapter().getItem(m_position);

				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				String path = (String) si.get("id");
				SharedPreferences.Editor editor = prefs.edit();
				// Hidden state is a per-album boolean keyed "a" + id. Unhide writes false rather
				// than removing the key.
				editor.putBoolean("a" + path, true);
				SDKHelper.commit(editor);
				// The list is reloaded only when a list view with an adapter exists.
				if (getListView() != null && getListView().getAdapter() != null)
					new GetAlbumsAsyncTask(this, false, true, LocalTabHelper.activeTab(this)).execute();
				return (true);
			}
			case com.bravazo.gfolio.R.id.unhide:
			{
				si = (SnapImage) getListAdapter().getItem(m_position);
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				String path = (String) si.get("id");
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("a" + path, false);
				SDKHelper.commit(editor);
				if (getListView() != null && getListView().getAdapter() != null)
					new GetAlbumsAsyncTask(this, false, true, LocalTabHelper.activeTab(this)).execute();
				return (true);
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request code 1 comes from onSave (storage write). Code 2 is the local photos permission,
		// which on grant switches to the local tab. A denial does nothing in either case.
		if (requestCode == 1)
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				onSavePermission();
			}
		}
		else if ( requestCode == 2)
		{
			if (mLocalTabHelper != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				Analytics.logEvent("local_permission");
				mLocalTabHelper.selectTab(LocalTabHelper.TYPE_LOCAL);
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}


	private MaterialDialog m_progressDialog = null;
	private int                                 m_position              = 0;
	private SnapImage[]                         m_albums                = null;

	public void onSave()
	{
		// From Android Q on, no storage permission is requested. Below Q, saving resumes in
		// onRequestPermissionsResult once the permission is granted.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		}
		else
		{
			onSavePermission();
		}
	}

	public void onSavePermission()
	{
		SnapAlbum sai = (SnapAlbum) getListAdapter().getItem(m_position);

		String albumName = ((String) sai.get("title")).replace("/", " ");
		final File outputDirectory = new File(SDKHelper.getDownloadDirectory(this), albumName);

		m_progressDialog = MyProgressDialog.show(this, getResources().getString(com.bravazo.gfolio.R.string.app_name), getResources().getString(com.bravazo.gfolio.R.string.savingtext), true, true);
		// The task receives the dialog, and cancelling the dialog cancels the task with
		// interruption allowed.
		final SaveAlbumAsyncTask task = new SaveAlbumAsyncTask(this, getBravazo(), (SnapAlbum) getListAdapter().getItem(m_position), outputDirectory, m_progressDialog);
		task.execute();

		m_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				task.cancel(true);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Bravazo state is cleaned up before the album is opened.
		m_bravazo.cleanup();
		launchAlbum(view, (SnapImage) ((BaseAdapter) getListView().getAdapter()).getItem(position));
	}



	public void cancelTasks()
	{
		ListAdapter la = getListAdapter();
		if (la instanceof AlbumListAdapter)
		{
			AlbumListAdapter ala = (AlbumListAdapter) la;
			ala.cancel();
		}
		// Besides the adapter's own work, both thumbnail task pools are restarted.
		ThumbBaseAsyncTask.restart();
		SMBThumbBaseAsyncTask.restart();
	}

	@Override
	public void refresh()
	{
		populateList(true, LocalTabHelper.activeTab(this));
	}

	@Override
	public void castStarted()
	{
		castLogo();
	}
	public void enableFastScroll(AbsListView grid)
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Fast scroll is never used on TV. Elsewhere it starts off and is enabled only while a
		// scroll is tracked.
		final boolean fastScroll = !SDKHelper.isTV(this);

		grid.setFastScrollEnabled(false);

		grid.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			boolean track = false;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				if (mLocalTabHelper != null && scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
					mLocalTabHelper.collapseForScroll();

				if (fastScroll)
				{
					boolean isList = LocalTabHelper.isList(getBaseContext());
					// Short lists (at most 20 rows in list mode or 30 cells in grid mode) never
					// track. They only refill the sort header.
					int flimit = isList? 20 : 30;
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE || grid.getCount() <= flimit)
					{
						track = false;
						fillSortHeader();
					}
					else
					{
						track = true;
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
								 int totalItemCount)
			{
				if (fastScroll && track)
				{
					// At the first item with swipeToRefresh on (the default), fast scroll is
					// turned off and the header is reset.
					if (firstVisibleItem == 0 && prefs.getBoolean("swipeToRefresh", true))
					{
						grid.setFastScrollEnabled(false);
						fillSortHeader();
					}
					else
					{
						grid.setFastScrollEnabled(true);
						Object obj = grid.getItemAtPosition(firstVisibleItem);
						if ( obj instanceof SnapImage)
						{
							// The section label depends on the current sort. A null label leaves
							// the index as it is.
							String section = ((SnapImage)(obj)).getStringForSort(mCurrentSort);
							if (section != null)
								updateScrollIndexLayout(section);
						}
						else
						{
							fillSortHeader();
						}
					}
				}
			}
		});
	}

	public void showFastScrollPosition()
	{
		// The view is assumed to be a GridView.
		GridView grid = (GridView) getListView();
		if (grid != null)
		{
			int position = grid.getSelectedItemPosition();
			// A section is shown only for a focused selection. With no selection the position is
			// negative and the header is refilled.
			if (position >= 0 && grid.hasFocus())
			{
				Object obj = grid.getItemAtPosition(position);
				if ( obj instanceof SnapImage) {
					String section = ((SnapImage) (obj)).getStringForSort(mCurrentSort);
					if (section != null)
						updateScrollIndexLayout(section);
				}
				else
				{
					fillSortHeader();
				}
			}
			else
			{
				fillSortHeader();
			}
		}
	}

	public boolean reverseIndicator(int sort)
	{
		return (sort == 0 ||  sort == 12);
	}

	public void recalculateHeaderSizes()
	{}

}
