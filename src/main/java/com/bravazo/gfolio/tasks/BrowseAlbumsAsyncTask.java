/*
 * Loads one level of the album picker in the background. At a root (null album, id "root", or an
 * id containing "_root") it fetches, sorts and filters the top-level albums for the given source
 * type. Otherwise it lists the album's items, keeping only folders when choosing music.
 * onPostExecute hands whichever result was set to the AlbumSelector as a list adapter and records
 * the folder id, label and path for the selector. Errors are stored in m_exception and shown as a
 * dialog instead of updating the list.
 */
package com.bravazo.gfolio.tasks;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.bravazo.gfolio.AlbumSelector;
import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.adapters.AlbumListAdapter;
import com.bravazo.gfolio.adapters.ListItemAdapter;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SMBFile;
import com.bravazo.sharedlibrary.SharedConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BrowseAlbumsAsyncTask extends AsyncTask<Object, Void, Object> {
	private AlbumSelector m_activity = null;
	private SnapAlbum m_album = null;
	private UserException m_exception = null;
	private final int mSourceType;
	private final boolean mMusicSelector;
	/**
	 * At most one of these two results is set per run; onPostExecute checks the album result
	 * first.
	 */
	private SnapAlbum[] m_albumResult = null;
	private List<SnapImage> m_imageResult = null;
	
	public BrowseAlbumsAsyncTask(AlbumSelector activity, SnapAlbum album, int sourceType, boolean musicSelector) { 
		super(); 
		this.m_activity = activity;
		this.m_album = album;
		this.mSourceType = sourceType;
		this.mMusicSelector = musicSelector;
	}	
	
	@Override
	protected Object doInBackground(Object... params) {
		try {
			if (m_album == null || "root".equals(m_album.get("id")) || (m_album.get("id") != null && m_album.get("id").toString().contains("_root"))) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_activity);
				// Service sources take the session startingLocation (default "/"); other source
				// types use their local starting location. filtered is false for "/" or any
				// "_root" folder. Example: "/Photos" gives true.
				String folder = SDKHelper.getSessionString(m_activity, "startingLocation", "/");
				if (mSourceType != LocalTabHelper.TYPE_SERVICE) {
					folder = LocalTabHelper.getLocalStartingLocation(m_activity, mSourceType, "root");
				}
				boolean filtered = !"/".equals(folder) && !folder.contains("_root");
				// Albums are fetched from index 0 with the filtered flag, then ordered by
				// applySort for this source type; filterAlbums is applied to each stage's output.
				m_albumResult = Bravazo.filterAlbums(Bravazo.INSTANCE.getAlbums(m_activity, 0, filtered, true, true, mSourceType));
				m_albumResult = Bravazo.filterAlbums(m_albumResult);
				m_albumResult = Bravazo.filterAlbums(Bravazo.INSTANCE.applySort(m_albumResult, 0, false, mSourceType));
				m_albumResult = Bravazo.filterAlbums(m_albumResult);
			} else {
				m_imageResult = Bravazo.INSTANCE.getImages(m_activity, m_album, 0 , false, null);
				// Music selection keeps only entries whose type is "folder", so the user can only
				// pick directories.
				if (mMusicSelector) {
					List<SnapImage> folderResults = new ArrayList<SnapImage>();
					for (SnapImage image : m_imageResult) {
						if ("folder".equals(image.get("type"))) {
							folderResults.add(image);
						}
					}
					m_imageResult = folderResults;
				}
				
				// A remote-config flag picks natural sorting; otherwise the items are sorted by
				// "name" with StringComparator.
				if (RemoteConfig.bool("new_sort")) {
					Bravazo.naturalSort(m_imageResult);
				} else {
					Collections.sort(m_imageResult, new Bravazo.StringComparator("name", false, true));
				}
			}
		} catch (UserException ex) {
			Bravazo.log("Exception while loading albums: ", ex);
			m_exception = ex;
		} catch (Throwable th) {
			Bravazo.log("Exception during getAlbumsAsyncTask" , th);
			m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(th);
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		m_activity.stopProgress();
		// When exceptionMessage yields text, that text alone is shown. Otherwise the resource text
		// is shown with detail from the cause: its localized message, else its message, else its
		// toString.
		if (m_exception != null) { 
			String msg = PhotoUtils.exceptionMessage(m_activity, m_exception, null);
			if (msg != null) {
				SharedConstants.okDialog(m_activity, m_activity.getResources().getString(R.string.dialog_error), msg);
				return;
			} else {
				String details = null;
				if (m_exception.getCause() != null) {
					details = m_exception.getCause().getLocalizedMessage();
					if (details == null) {
						details = m_exception.getCause().getMessage();
						if (details == null) {
							details = m_exception.getCause().toString();
						}
					}
				}
				Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText(), details);
				return;
			}
		}
		// At the root, the selector's target is reset to "root" with label "Root" and no path.
		if (m_albumResult != null) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_activity);
			m_activity.m_newFolder = "root";
			m_activity.m_newFolderLabel = "Root";
			m_activity.m_newFolderPath = null;

			m_activity.setListAdapter(new AlbumListAdapter(m_activity, Bravazo.INSTANCE, m_albumResult));
		} else if (m_imageResult != null) {
			SnapImage[] images = new SnapImage[m_imageResult.size()];
			m_imageResult.toArray(images);
			m_activity.setListAdapter(new ListItemAdapter(m_activity, Bravazo.INSTANCE, m_album, images, true, false));
			// The target defaults to the album id. A network album with an SMB path uses "smb."
			// plus the encoded path, e.g. "/share/a b" → "smb.%2Fshare%2Fa%20b". A local album
			// also records its parent path.
			m_activity.m_newFolder = (String)m_album.get("id");
			if (PhotoUtils.isNetwork(m_album.m_data)) {
				if (m_album.get(SMBFile.PROP_PATH) != null) {
					m_activity.m_newFolder = "smb." + Uri.encode((String)m_album.get(SMBFile.PROP_PATH));
				}
			} else if (PhotoUtils.isLocalType(m_album.m_data)) {
				m_activity.m_newFolderPath = (String)m_album.get(PhotoUtils.getPROP_PARENTPATH());
			}
			m_activity.m_newFolderLabel = (String)m_album.get("title");
		}
    }
}
