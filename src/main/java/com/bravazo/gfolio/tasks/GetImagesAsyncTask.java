/*
 * Loads the image list of the activity's current album in the background, then applies the
 * activity's favorite and tag filters. Built with an existing list, it runs as a silent background
 * refresh: it compares the new list with that list, updates the adapter only on a difference and
 * only logs errors. Without one, it is a foreground load that stops progress, shows error dialogs
 * or fills the grid. A revision taken at construction lets onPostExecute drop results the activity
 * reports as superseded.
 */
package com.bravazo.gfolio.tasks;

import android.content.DialogInterface;
import android.util.Log;
import android.view.View;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.ThumbnailActivity;
import com.bravazo.gfolio.adapters.ListItemAdapter;
import com.bravazo.gfolio.adapters.ThumbnailListAdapter;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.SystemUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;

public class GetImagesAsyncTask extends CustomAsyncTask<Object, Void, List<SnapImage>> {
	private ThumbnailActivity m_activity;
	private UserException m_exception = null;
	private boolean m_refresh;
	private List<SnapImage> m_existing = null;
	private boolean m_invalidate = false;
	private String m_deferredTitle = null;
	/**
	 * Captured at construction and checked in onPostExecute through canApplyImagesResult.
	 */
	private final long m_imagesRevision;

	/**
	 * Background-refresh form: always refreshes, and keeps the shown list for comparison.
	 */
	public GetImagesAsyncTask(final ThumbnailActivity activity, List<SnapImage> existing) {
		m_activity = activity;
		m_refresh = true;
		m_existing = existing;
		m_imagesRevision = activity.captureImagesRevision();
		Bravazo.log("Doing background refresh...");
	}

	/**
	 * refresh is passed through to Bravazo; invalidate makes a foreground load update the existing
	 * adapter instead of calling populate.
	 */
	public GetImagesAsyncTask(final ThumbnailActivity activity, boolean refresh, boolean invalidate) {
		m_activity = activity;
		m_refresh = refresh;
		m_invalidate = invalidate;
		m_imagesRevision = activity.captureImagesRevision();
	}

	@Override
	protected List<SnapImage> doInBackground(Object... params) {
		List<SnapImage> images = null;
		try {
			SnapAlbum smugAlbum = m_activity.getSmugAlbum();
			boolean isContact = smugAlbum.isContact();
			boolean isGroup = smugAlbum.isGroup();
			boolean isSearch = smugAlbum.isSearch();
			// Only a full foreground refresh of a non-local album that is not a contact, group or
			// search reloads the album list first.
			if (!PhotoUtils.isLocal(smugAlbum.m_data) && m_refresh && m_existing == null && !isContact && !isGroup && !isSearch)
				m_activity.getBravazo().getAlbums(m_activity, 0, true, true, false, LocalTabHelper.TYPE_SERVICE);

			// Connected DLNA albums are refreshed directly; a background refresh uses the try
			// variant.
			if (m_refresh && PhotoUtils.isDLNA(smugAlbum.m_data) && SystemUtils.isConnected(m_activity)) {
				if (m_existing != null)
					images = m_activity.getBravazo().tryRefreshDLNAAlbumImages(m_activity, smugAlbum);
				else
					images = m_activity.getBravazo().refreshDLNAAlbumImages(m_activity, smugAlbum);
			} else
				images = m_activity.getBravazo().getImages(m_activity, smugAlbum, 0, m_refresh, "");
		} catch (UserException uex) {
			m_exception = uex;
		} catch (Throwable t) {
			Log.e(Constants.LOG_TAG, "Exception happend during getAlbumsAsyncTask", t);

			m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(t);
		}

		// Work on a copy so filtering never alters the list Bravazo returned.
		if (images != null)
			images = new ArrayList<SnapImage>(images);
		// A null result stays null so onPostExecute can tell failure from an empty album; an empty
		// list skips filtering.
		if (images != null && images.size() != 0) {
			images = applyFilters(m_activity, images);
		}
		return images;
	}

	@Override
	protected void onPostExecute(final List<SnapImage> result) {
		// A result captured before a newer DLNA snapshot is dropped without touching the UI.
		if (!m_activity.canApplyImagesResult(m_imagesRevision)) {
			Bravazo.log("Ignoring image list result superseded by a newer DLNA snapshot");
			return;
		}
		if (result != null && m_exception == null && m_existing != null) {
			try {
				Bravazo.log("Finishing background refresh...");
				boolean different = false;
				if (result.size() > 0)
					m_activity.findViewById(R.id.emptyfolder).setVisibility(View.GONE);
				else
					m_activity.findViewById(R.id.emptyfolder).setVisibility(View.VISIBLE);

				// Lists differ on size, on the first unequal pair, or in DLNA albums on differing
				// resources. For example, three equal images where only the second has changed
				// DLNA resources still count as different.
				if (result.size() != m_existing.size())
					different = true;
				else {
					boolean dlnaAlbum = PhotoUtils.isDLNA(m_activity.getSmugAlbum().m_data);
					for (int i = 0, size = result.size(); i < size; i++) {
						SnapImage newImage = result.get(i);
						SnapImage oldImage = m_existing.get(i);
						if (!newImage.equals(oldImage) || (dlnaAlbum && !newImage.hasSameDLNAResources(oldImage))) {
							different = true;
							break;
						}
					}
				}

				if (different) {
					// No adapter update once the activity is finishing or destroyed.
					if (m_activity.isFinishing() || m_activity.isDestroyed())
						return;
					Bravazo.log("Background refresh found differences...");
					if (m_activity.getGridView() != null && m_activity.getGridView().getAdapter() != null) {
						// ListItemAdapter takes an array; any other adapter is cast to
						// ThumbnailListAdapter, which takes the list.
						if (m_activity.getGridView().getAdapter() instanceof ListItemAdapter) {
							SnapImage[] array = new SnapImage[result.size()];
							result.toArray(array);
							((ListItemAdapter) m_activity.getGridView().getAdapter()).setImages(array);
							((ListItemAdapter) m_activity.getGridView().getAdapter()).notifyDataSetChanged();
						} else {
							((ThumbnailListAdapter) m_activity.getGridView().getAdapter()).setImages(result);
							((ThumbnailListAdapter) m_activity.getGridView().getAdapter()).notifyDataSetChanged();
						}
					}
				}
			} catch (Throwable t) {
				Bravazo.log("", t);
			}
		} else if (m_existing == null) {
			// Foreground path: progress stops whatever the outcome.
			m_activity.stopProgress();
			if (result == null && m_exception == null)
				Constants.showError(m_activity, R.string.error_norating, Constants.DURATION_ERROR);
			else if (result == null && m_exception != null) {
				Constants.checkInvalidGrant(m_activity, m_exception);
				// With a readable message an OK dialog explains the failure; otherwise the error
				// dialog's OK button finishes the activity and shows the cause's message as
				// detail.
				String message = PhotoUtils.exceptionMessage(m_activity, m_exception, null);
				if (message != null)
					SharedConstants.okDialog(m_activity, m_activity.getResources().getString(R.string.dialog_error),
							m_activity.getResources().getString(com.bravazo.sharedlibrary.R.string.unable_to_load_photos, message));
				else
					Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText(), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									m_activity.finish();
								}
							}, m_exception.getCause() != null ? m_exception.getCause().getLocalizedMessage() : null);
			} else {
				if (result.size() > 0)
					m_activity.findViewById(R.id.emptyfolder).setVisibility(View.GONE);
				else
					m_activity.findViewById(R.id.emptyfolder).setVisibility(View.VISIBLE);
				if (m_deferredTitle != null)
					m_activity.setTitle(m_deferredTitle);

				// Updates the adapter in place when asked and one exists; otherwise populate
				// builds the grid from the result.
				if (m_invalidate && m_activity.getGridView() != null && m_activity.getGridView().getAdapter() != null) {
					if (m_activity.getGridView().getAdapter() instanceof ListItemAdapter) {
						SnapImage[] array = new SnapImage[result.size()];
						result.toArray(array);
						((ListItemAdapter) m_activity.getGridView().getAdapter()).setImages(array);
						((ListItemAdapter) m_activity.getGridView().getAdapter()).notifyDataSetChanged();
					} else {
						((ThumbnailListAdapter) m_activity.getGridView().getAdapter()).setImages(result);
						((ThumbnailListAdapter) m_activity.getGridView().getAdapter()).notifyDataSetChanged();
					}
				} else
					m_activity.populate(result);
			}
		} else if (m_exception != null)
			Bravazo.log("", m_exception);
	}

	/**
	 * Splits the image's tag string on spaces and commas and matches if any token is an active
	 * tag; a null tag string never matches. For "beach, sunset" with active tag sunset, the tokens
	 * are beach and sunset, so it matches.
	 */
	public static boolean matchFilter(Map<String, String> activeTags, String tag) {
		if (tag == null)
			return false;
		StringTokenizer st = new StringTokenizer(tag, " ,");
		while (st.hasMoreElements()) {
			String sTag = st.nextToken().trim();

			if (activeTags.containsKey(sTag))
				return true;
		}
		return false;
	}

	/**
	 * Returns a new list, leaving original untouched. A rating filter above zero keeps only
	 * favorites by id. A tag filter keeps images whose tags share at least one space-separated
	 * filter word.
	 */
	public static List<SnapImage> applyFilters(final ThumbnailActivity activity, List<SnapImage> original) {
		List<SnapImage> filtered = new ArrayList<SnapImage>(original);
		if (activity.getRatingFilter() > 0) {
			// Iterates a snapshot so removals from filtered cannot disturb the iterator.
			ListIterator<SnapImage> it = new ArrayList<SnapImage>(filtered).listIterator();
			while (it.hasNext()) {
				SnapImage image = it.next();
				String id = (String) image.get("id");
				if (!activity.isFavorite(id))
					filtered.remove(image);
			}
		}

		String curFilter = activity.getTagFilter();
		// getTagFilter must return non-null; an empty string means no tag filter.
		if (curFilter.length() > 0) {
			Map<String, String> activeTags = new HashMap<String, String>();
			StringTokenizer st = new StringTokenizer(curFilter, " ");
			while (st.hasMoreElements()) {
				String tag = st.nextToken();
				activeTags.put(tag, null);
			}
			ListIterator<SnapImage> it = new ArrayList<SnapImage>(filtered).listIterator();
			while (it.hasNext()) {
				SnapImage image = it.next();
				if (!matchFilter(activeTags, (String) image.get("tags")))
					filtered.remove(image);
			}
		}

		return filtered;
	}

}
