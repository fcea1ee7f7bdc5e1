/*
 * Collects the albums for a slideshow and starts it from GalleryActivity. When the intent carries
 * the daydream extra and legacy mode is off, doInBackground only gathers albums into mDreamStart,
 * optionally merging several source tabs, and onPostExecute starts an asynchronous
 * StartSlideshowTask with them. Otherwise the task builds the list itself, from an album passed in
 * the intent or from the selected root albums of the active tab. It then runs a StartSlideshowTask
 * directly on the worker thread. Cancellation is checked before any work and again before results
 * are used, and failures become an error dialog.
 */
package com.bravazo.gfolio.tasks;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.GalleryActivity;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SelectAlbumActivity;
import com.bravazo.gfolio.adapters.AlbumListAdapter;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SharedConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//
// background AsyncTask that collects the albums for a slideshow and starts it
//
public class BuildSlideshowAsyncTask extends CustomAsyncTask<Object, Void, Object> {
	private GalleryActivity m_activity = null;
	private Bravazo m_bravazo = null;
	private UserException m_exception = null;
	/**
	 * Filled only on the non-legacy daydream path; while it is empty, onPostExecute calls
	 * onLoadSlideshowAlbums instead of starting a slideshow.
	 */
	private List<SnapAlbum> mDreamStart = new ArrayList<>();

	public BuildSlideshowAsyncTask(GalleryActivity activity) { 
		super(); 
		m_activity = activity;
		m_bravazo = Bravazo.INSTANCE;
	}	

	@Override
	protected Object doInBackground(Object... params) {
		try {
			if (!isCancelled()) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_activity);
				int tabSelected = LocalTabHelper.activeTab(m_activity);

				if (m_activity.getIntent() != null && m_activity.getIntent().getBooleanExtra("daydream", false)) {
					// Legacy daydream mode does not return early: it forces the service tab and
					// falls through to the normal album selection below.
					if (!SharedConstants.isLegacyDaydream(m_activity)) {
						// Combining always takes local and network albums, plus DLNA albums when
						// NFOLIO is set or service albums when it is not; the unused list stays
						// empty.
						if (preferences.getBoolean("slideshowCombineSources", false)) {
							List<SnapAlbum> albumsLocal = SelectAlbumActivity.buildSlideshowForTab(m_activity, m_bravazo, LocalTabHelper.TYPE_LOCAL);
							List<SnapAlbum> albumsNetwork = SelectAlbumActivity.buildSlideshowForTab(m_activity, m_bravazo, LocalTabHelper.TYPE_NETWORK);
							List<SnapAlbum> albumsDLNA = new ArrayList<>();
							List<SnapAlbum> albumsService = new ArrayList<>();
							if (Constants.NFOLIO) {
								albumsDLNA = SelectAlbumActivity.buildSlideshowForTab(m_activity, m_bravazo, LocalTabHelper.TYPE_DLNA);
							} else {
								albumsService = SelectAlbumActivity.buildSlideshowForTab(m_activity, m_bravazo, LocalTabHelper.TYPE_SERVICE);
							}
							List<SnapAlbum> combinedAlbums = new ArrayList<>();
							combinedAlbums.addAll(albumsLocal);
							combinedAlbums.addAll(albumsNetwork);
							combinedAlbums.addAll(albumsDLNA);
							combinedAlbums.addAll(albumsService);
							Bravazo.log("Sam - starting slideshow with " + albumsLocal.size() + " local, " + albumsNetwork.size() + " network, " + albumsService.size() + " service albums");

							mDreamStart = combinedAlbums;

							return null;
						} else {
							mDreamStart = SelectAlbumActivity.buildSlideshowForTab(m_activity, m_bravazo, tabSelected);
							return null;
						}
					} else
						tabSelected = LocalTabHelper.TYPE_SERVICE;
				}

				Intent intent = m_activity.getIntent();
				// An album passed in the intent becomes a one-album slideshow, bypassing the
				// root-album selection.
				if (intent != null && intent.getSerializableExtra("multiSlideshowAlbum") != null) {
					SnapAlbum activeAlbum = (SnapAlbum) intent.getSerializableExtra("multiSlideshowAlbum");
					List<SnapAlbum> albums = new ArrayList<SnapAlbum>();
					albums.add(activeAlbum);
					StartSlideshowTask task = new StartSlideshowTask(m_activity, m_bravazo, albums, false, true);
					// doInBackground and onPostExecute are called directly on this worker thread,
					// so the slideshow is set up before this task finishes. mDreamStart stays
					// empty here, so this task's onPostExecute then calls onLoadSlideshowAlbums.
					task.doInBackground();
					task.onPostExecute(null);

				} else {
					SnapAlbum[] rootAlbums = m_bravazo.getRootAlbums(m_activity, 0, false, tabSelected);
					List<SnapAlbum> albums = new ArrayList<SnapAlbum>(rootAlbums.length);
					// Holds the indexes of chosen root albums. It is loaded only when the tab's
					// selection preference is nonzero, and an empty set means all root albums.
					// Example: set {0,2} over four root albums keeps albums 0 and 2.
					HashMap<Integer,Integer> set = new HashMap<Integer, Integer>();
					if (preferences.getInt(LocalTabHelper.selectAlbumVariable(m_activity, tabSelected), 0) != 0) {
						AlbumListAdapter.slideshowLoad(m_activity, set, rootAlbums, tabSelected);
					}
					int i = 0;
					for (SnapAlbum listAlbum : rootAlbums) {
						if (set.isEmpty() || set.containsKey(i)) {
							albums.add(listAlbum);
						}
						i++;
					}
					StartSlideshowTask task = new StartSlideshowTask(m_activity, m_bravazo, albums, false, true);
					task.doInBackground();
					task.onPostExecute(null);
				}
			}
		} catch (UserException ex) {
			m_exception = ex;
		} catch (Throwable th) {
			Bravazo.log("Exception during BuildSlideshowAsyncTask", th);
			// Unexpected failures are wrapped as error_unexpected with the original as the cause,
			// so onPostExecute has a resource text to show.
			m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(th);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		// Progress is stopped even when the task was cancelled; nothing else happens in that case.
		m_activity.stopProgress();
		if (!isCancelled()) {
			if (m_exception != null) {
				String msg = PhotoUtils.exceptionMessage(m_activity, m_exception, null);
				// Readable messages are placed inside the unable_to_load_photos text; otherwise
				// only the exception's resource text is shown.
				if (msg != null) {
					SharedConstants.okDialog(m_activity, m_activity.getResources().getString(R.string.dialog_error), 
							m_activity.getResources().getString(com.bravazo.sharedlibrary.R.string.unable_to_load_photos, msg));
				} else
					Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
			} else if (!isCancelled()) {
				if (mDreamStart != null && mDreamStart.size() > 0) {
					// The daydream list is started with the four-argument constructor through
					// execute(), so it runs as its own asynchronous task.
					new StartSlideshowTask(m_activity, m_bravazo, mDreamStart, true).execute();
				} else {
					m_activity.onLoadSlideshowAlbums();
				}
			}
		}
	}
}
