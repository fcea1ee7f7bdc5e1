/*
 * Base activity for screens that list albums in a grid. Subclasses supply launchAsyncLoad and
 * displayIntroDialog; this class wires up the grid, pull-to-refresh, the loading dialog and album
 * launching. onCreate builds the view, creates m_bravazo from the "account" extra and calls
 * populateList, which shows a progress dialog and hands off to launchAsyncLoad. stopProgress
 * closes that dialog and the refresh spinner. Tapping an item opens ThumbnailActivity, pulling to
 * refresh forces a reload, and search opens SearchActivity for the same account.
 */
package com.bravazo.gfolio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.sharedlibrary.SystemUtils;

import java.util.List;

public abstract class BaseGroupActivity extends Activity implements IProgress, IRefresh, AdapterView.OnItemClickListener
{
	private SwipeRefreshLayout mSwipeLayout;

	public List<Account> m_accounts = null;
	public Bravazo m_bravazo = null;
	/**
	 * The single loading dialog this activity tracks: populateList replaces it and stopProgress
	 * dismisses it.
	 */
	public MaterialDialog m_progressDialog = null;
	/**
	 * Gates getAlbums: while false, getAlbums returns null even if m_albums is filled.
	 */
	public boolean m_albumLaunch = false;

	public SnapAlbum[] m_albums = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		configView();
		SystemUtils.enableEdgeToEdge(BaseGroupActivity.this);
		mSwipeLayout = findViewById(R.id.swipeRefresh);
		mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				refresh();
			}
		});
		// The Account from the "account" extra is passed on through m_bravazo.getAccount() by
		// launchAlbum and onSearchRequested.
		m_bravazo = Bravazo.getInstance(this, (Account)getIntent().getSerializableExtra("account"));
		getListView().setOnItemClickListener(this);
		getListView().setFastScrollEnabled(false);
		SDKHelper.setFastScrollThumbColor(getListView(), getResources().getColor(R.color.accent));
		registerForContextMenu(getListView());
		// Runs last, because loading uses the list view and m_bravazo set above.
		populateList();
	}
	
	/**
	 * Makes the grid visible. It must run after setContentView, because it looks the grid up in
	 * the current layout.
	 */
	public void configView()
	{
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);    	
		DisplayMetrics displayMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(displayMetrics);
		findViewById(R.id.grid).setVisibility(View.VISIBLE);
	}

	/**
	 * Looks up R.id.grid again on every call rather than caching it.
	 */
	public AbsListView getListView()
	{
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);    	
		DisplayMetrics displayMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(displayMetrics);
		return (AbsListView)findViewById(R.id.grid);
	}

	public ListAdapter getListAdapter()
	{
		return getListView().getAdapter();
	}


	public void setListAdapter(ListAdapter adapter)
	{
		getListView().setAdapter(adapter);
	}

	/**
	 * Default entry from onCreate: shows the subclass intro dialog, then loads without forcing.
	 */
	public void populateList()
	{
		displayIntroDialog();
		populateList(false);
	}

	/**
	 * Closes any earlier dialog first so only one is ever tracked. The new dialog stays up until
	 * stopProgress runs, for example from onPause.
	 */
	public void populateList(boolean bForce)
	{
		stopProgress();
		m_progressDialog = MyProgressDialog.show(this, getResources().getString(R.string.app_name), getResources().getString(R.string.loading), true, false);
		launchAsyncLoad(bForce);
	}

	/**
	 * Receives the force flag from populateList; refresh passes true.
	 */
	public abstract void launchAsyncLoad(boolean bForce);

	public SnapAlbum[] getAlbums()
	{
		if (m_albumLaunch)
		{
			return m_albums;
		}
		return null;
	}

	public void checkDialog()
	{
	}

	/**
	 * Dismissal errors are printed and ignored, and the field is cleared either way, so later
	 * calls do nothing until a new dialog is set.
	 */
	public void stopProgress()
	{
		Bravazo.log("SelectAlbumActivity::stopProgress " + m_progressDialog);
		if (m_progressDialog != null)
		{
			try
			{
				mSwipeLayout.setRefreshing(false);
				m_progressDialog.dismiss();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			m_progressDialog = null;
		}
	}

	/**
	 * Replaces the tracked dialog without dismissing the one held before.
	 */
	public void setProgress(MaterialDialog progress)
	{
		Bravazo.log("SelectAlbumActivity::set progressDialog " + m_progressDialog);
		m_progressDialog = progress;
	}

	@Override
	protected void onPause()
	{
		stopProgress();
		super.onPause();
	}

	/**
	 * Pull-to-refresh follows the "swipeToRefresh" preference each time the activity resumes,
	 * defaulting to on.
	 */
	@Override
	protected void onResume()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		mSwipeLayout.setEnabled(prefs.getBoolean("swipeToRefresh", true));
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	public abstract void displayIntroDialog();

	/**
	 * Request code 202 marks the return from ThumbnailActivity; onActivityResult here only
	 * forwards it to the superclass.
	 */
	public void launchAlbum(SnapAlbum album)
	{
		Intent launchAlbum = new Intent();
		launchAlbum.setClass(this, ThumbnailActivity.class);
		launchAlbum.putExtra("account", m_bravazo.getAccount());
		launchAlbum.putExtra("album", album);
		this.startActivityForResult(launchAlbum, 202);
	}

	public Bravazo getSmugMug()
	{
		return m_bravazo;
	}

	/**
	 * Assumes the grid adapter is a BaseAdapter whose items are SnapAlbum; any other type throws
	 * ClassCastException.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		SnapAlbum item = (SnapAlbum)((BaseAdapter)getListView().getAdapter()).getItem(position);
		launchAlbum(item);
	}

	/**
	 * Shows the refreshing message, then reloads with force set to true.
	 */
	@Override
	public void refresh()
	{
		Constants.showError(this, R.string.message_refreshing, Constants.DURATION_ERROR);
		populateList(true);
	}

	/**
	 * Returning true reports the search request as handled.
	 */
	@Override
	public boolean onSearchRequested()
	{
		Intent searchIntent = new Intent(this, SearchActivity.class);
		searchIntent.putExtra("account", m_bravazo.getAccount());
		startActivity(searchIntent);
		return true;
	}

}
