/*
 * Loads the image list for the gallery activity's current album in the background, filters it, and
 * installs it in the gallery pager, optionally starting or refreshing a slideshow. doInBackground
 * either reuses a list passed in or fetches one, applies the search filter, drops folder entries
 * while moving the selection, honours a selectedImage intent extra, and then applies the favourite
 * (rating) and tag filters. onPostExecute reports errors. During a slideshow refresh it compares
 * the new list with the one the adapter already holds, so an unchanged list leaves the gallery as
 * it is. Otherwise it may shuffle the list, sets a new GalleryPagerAdapter, restores the selection
 * and starts the slideshow.
 */
package com.bravazo.gfolio.tasks;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.animation.Animation;

import com.bravazo.gfolio.CastActivity;
import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.GalleryActivity;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.adapters.GalleryPagerAdapter;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.SystemUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;

public class StartGalleryAsyncTask extends CustomAsyncTask<Object, Void, List<SnapImage>> implements Animation.AnimationListener {
	private GalleryActivity m_activity = null;
	private UserException m_exception = null;
	private boolean m_refresh = false;
	/**
	 * Index of the image to show. The constructor clamps it to at least 0, and doInBackground
	 * lowers it for each folder dropped before it.
	 */
	private int m_selection = 0;
	/**
	 * When true, the selection is taken as already counting only non-folder entries, so dropping
	 * folders does not shift it.
	 */
	boolean m_adjusted = false;
	boolean m_slideshow = false;
	boolean m_slideshowRefresh = false;
	/**
	 * A list supplied by the caller. When it is non-null it replaces the fetch, the change check
	 * and the shuffle are skipped, and startSlideshow is told it was reused.
	 */
	private List<SnapImage> mLastImages;
	
	/**
	 * Builds a task that is not a slideshow refresh and has no prior list.
	 */
	public StartGalleryAsyncTask(GalleryActivity activity, int selection, boolean refresh, boolean adjusted, boolean slideshow) {
		this(activity, selection, refresh, adjusted, slideshow, false, null);
	}
	
	public StartGalleryAsyncTask(GalleryActivity activity, int selection, boolean refresh, boolean adjusted, boolean slideshow, boolean slideshowRefresh, List<SnapImage> lastImages) {
		Log.w(Constants.LOG_TAG, "Start gallery for " + selection);
		m_activity = activity;
		m_selection = selection;
		m_refresh = refresh;
		m_slideshow = slideshow;
		if (m_selection < 0)
			m_selection = 0;
		m_adjusted = adjusted;
		m_slideshowRefresh = slideshowRefresh;
		mLastImages = lastImages;
	}
	
	@Override
	protected List<SnapImage> doInBackground(Object... params) {
		List<SnapImage> images = null;
		String albumId = (String) m_activity.getAlbum().get("id");
		try {
			boolean contact = m_activity.getAlbum().isContact();
			boolean group = m_activity.getAlbum().isGroup();
			boolean search = m_activity.getAlbum().isSearch();
			if (mLastImages != null) {
				images = mLastImages;
			} else {
				// The last-refresh time is stored per album id, and only on a refresh of an
				// ordinary album, not a contact, group or search album.
				if (m_refresh && !contact && !group && !search) {
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_activity.getBaseContext());
		    		SharedPreferences.Editor editor = preferences.edit();
		            editor.putLong("lastRefreshed" + m_activity.getAlbum().get("id"), System.currentTimeMillis());
		            SDKHelper.commit(editor);
				}
				// DLNA albums use their own refresh call only when refreshing with a connection
				// available. All other cases go through getImages with the refresh flag.
				if (m_refresh && PhotoUtils.isDLNA(m_activity.getAlbum().m_data) && SystemUtils.isConnected(m_activity))
					images = m_activity.getBravazo().refreshDLNAAlbumImages(m_activity, m_activity.getAlbum());
				else {
					images = m_activity.getBravazo().getImages(m_activity, m_activity.getAlbum(), 0, m_refresh, "");
				}
			}
	    }
    	catch (UserException ex) {
    		Bravazo.log("", ex);
    		m_exception = ex;
			images = null;
    	}
		
		if (m_exception == null) {
			// The search filter is applied by building a throwaway pager adapter and reading the
			// filtered list back from its list adapter.
			GalleryPagerAdapter searchAdapter = new GalleryPagerAdapter(m_activity, images);
	        
			String filter = m_activity.getSearchFilter();
			if (filter != null && !filter.equals("")) {
				searchAdapter.getListAdapter().filter(filter);
				images = searchAdapter.getListAdapter().getImages();
			}
    	
			if (images != null) {
		        List<SnapImage> limages = new ArrayList<SnapImage>(images);

				// drop folders, moving the selection back for each folder before it
				int i=0, index=m_selection;
		    	List<SnapImage> nonFolders = new ArrayList<SnapImage>();
		    	for (SnapImage asset : limages) {
					if (!"folder".equals(asset.get("type")))
		    			nonFolders.add(asset);
					else {
						// Compares the position i in the full list with the original selection.
						// For example, with selection 3 and folders at positions 0 and 5, only the
						// first lies before it, so the selection becomes 2. No shift happens on a
						// refresh or when m_adjusted is set.
						if (!m_refresh && (i<index) && !m_adjusted) {
							m_selection--;
						}
					}
					i++;
		    	}
				Intent intent = m_activity.getIntent();
				if (intent != null) {
					// A selectedImage extra overrides the index and is removed so later runs don't
					// reapply it. If the id is not found, the selection ends at nonFolders.size(), and
					// setSelection is then skipped.
					String selectedId = intent.getStringExtra("selectedImage");
					if (selectedId != null) {
						m_selection = 0;
						intent.removeExtra("selectedImage");
						for (SnapImage image : nonFolders) {
							if (selectedId.equals(image.get("id")))
								break;
							else
								m_selection++;
						}   			
					}
				}

				if (m_selection < 0)
					m_selection = 0;
				images = nonFolders;
			}
		}
		// The copy lets the filters below remove entries without altering a list passed in as
		// mLastImages.
		if (images != null)
			images = new ArrayList<SnapImage>(images);
		// An empty list skips the remaining filters and is still installed by onPostExecute.
		if ((images == null || images.size() == 0)) {
			Bravazo.log("StartGalleryAsyncTask List is empty!");
			return (images);
		}

		// The loop walks a copy while removing from images, which avoids modifying the list being
		// iterated. Any rating filter above zero keeps only images the activity marks as
		// favourite.
		if ((m_activity.getRatingFilter() > 0) && images != null) {
			List<SnapImage> images2 = new ArrayList<SnapImage>(images);
			for (ListIterator<SnapImage> it = images2.listIterator();it.hasNext();) {
				SnapImage image = it.next();
				if (!m_activity.isFavorite((String)image.get("id")))
					images.remove(image);
			}
		}
		String allTags = m_activity.getTagFilter();
		// getTagFilter must not return null, since its length is read. The filter is split on
		// spaces into a key set, and each image's tags value is tested with
		// GetImagesAsyncTask.matchFilter.
		if ((allTags.length() > 0) && images != null) {
			Map<String, String> tags = new HashMap<String, String>();
			StringTokenizer st = new StringTokenizer(allTags, " ");
			while (st.hasMoreElements())
				tags.put(st.nextToken(), null);
			List<SnapImage> images2 = new ArrayList<SnapImage>(images);
			for (ListIterator<SnapImage> it = images2.listIterator();it.hasNext();) {
				SnapImage image = it.next();
				if (!GetImagesAsyncTask.matchFilter(tags, (String) image.get("tags")))
					images.remove(image);
			}
		}
		
		return (images);
	}
	
	@Override
	protected void onPostExecute(List<SnapImage> images) {
		m_activity.stopProgress();
		// A null result with an exception is handled in order. A slideshow refresh just reruns
		// doLastConfig. Otherwise the PhotoUtils message is shown if there is one; if not, the
		// resource text is shown with the cause detail.
		if (images == null) {
			if (m_exception != null) {
				if (m_slideshowRefresh) {
					m_activity.doLastConfig();
					return;
				}
				String message = PhotoUtils.exceptionMessage(m_activity, m_exception, null);
				if (message != null) {
					SharedConstants.okDialog(m_activity, m_activity.getResources().getString(R.string.dialog_error), message);
					return;
				}
				
		    	String cause = null;
		    	if (m_exception.getCause() != null) {
		    		cause = m_exception.getCause().getLocalizedMessage();
		    		if (cause == null) {
		    			cause = m_exception.getCause().getMessage();
		    			if (cause == null) {
		    				cause = m_exception.getCause().toString();
		    			}
		    		}
		    	}
		    	
		    	Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText(), cause);
		    	return;
			}
		}
		// A null list without an exception is reported with the no-rating error text.
		if (images == null) {
			Constants.showError(m_activity, R.string.error_norating, Constants.DURATION_ERROR);
			return;
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_activity.getBaseContext());
		try {
			if (m_slideshowRefresh && m_slideshow) {
				if (m_activity.getGallery().getGalleryPagerAdapter() != null) {
					if (mLastImages == null) {
						List<SnapImage> oldImages = m_activity.getGallery().getGalleryPagerAdapter().getListAdapter().getImages();
						boolean currentIsDLNA = PhotoUtils.isDLNA(m_activity.getAlbum().m_data);
						boolean diff = true;
						boolean diffDLNA = false;
						// For a random slideshow, order is ignored: lists of equal size are
						// matched by id through a map, so a reshuffled identical set counts as
						// unchanged. Otherwise they are compared position by position, ids
						// included. A missing old list or a size mismatch leaves diff true.
						if (preferences.getBoolean("slideshowRandom", false)) {
							if (oldImages != null && oldImages.size() == images.size()) {
								Map<String, SnapImage> map = new HashMap<String, SnapImage>();
								for (SnapImage image : oldImages) {
									map.put((String) image.get("id"), image);
								}
								diff = false;
								for (SnapImage image : images) {
									SnapImage oldImage = map.get(image.get("id"));
									if (oldImage == null) {
										diff = true;
									} else {
										if (hasSlideshowContentDifference(image, oldImage, false))
											diff = true;
										if (currentIsDLNA && !image.hasSameDLNAResources(oldImage))
											diffDLNA = true;
									}
								}
							}
						} else {
							if (oldImages != null && oldImages.size() == images.size()) {
								diff = false;
								int current = 0;
								for (SnapImage image : images) {
									SnapImage oldImage = oldImages.get(current++);
									if (hasSlideshowContentDifference(image, oldImage, true))
										diff = true;
									if (currentIsDLNA && !image.hasSameDLNAResources(oldImage))
										diffDLNA = true;
								}
							}
						}
						
						Bravazo.log("Morgan - slideshow refresh different? " + (diff || diffDLNA) + " content: " + diff + " resources: " + diffDLNA);
						
						// Changed content clears the memory caches and rebuilds the gallery. A
						// change only in DLNA resources rebuilds without clearing the caches. With
						// neither change the method returns and keeps the current gallery.
						if (diff) {
							Bravazo.clearMemoryCaches();
						} else if (!diffDLNA)
							return;
					}
				}
			}
		} catch (Throwable th) {
			Bravazo.log("", th);
		}
		// Only freshly loaded lists are shuffled; a reused mLastImages keeps its order.
		if (m_slideshow && mLastImages == null && preferences.getBoolean("slideshowRandom", false)) {
			Bravazo.log("Shuffling slideshow in StartGalleryAsyncTask");
		    Collections.shuffle(images);
		}
		if (m_slideshow && m_slideshowRefresh) {
			if (m_activity.getGallery().getAdapter() != null) {
				m_activity.captureAndShowBitmap();
			}
		}
        GalleryPagerAdapter gpa = new GalleryPagerAdapter(m_activity, images);
        m_activity.getGallery().setAdapter(gpa);
        
        // A selection at or past the count is not applied, for example when a selectedImage id was
        // not found.
        if (m_selection < gpa.getCount())
        	m_activity.getGallery().setSelection(m_selection);
        
        if (m_slideshow)
        	m_activity.startSlideshow(mLastImages != null, new ArrayList<>());
        
		m_activity.doLastConfig();
		
		if (m_selection == 0 && CastActivity.isCasting())
			m_activity.castVideoStopped(0);
	}
	
	/**
	 * Reports a change when any of these fields is present on the new image and differs on the old
	 * one: the id (only if includeId is set), modifiedDate, the PhotoUtils modified-date property,
	 * createdDate or date_long. A field missing on the new image never counts as a change.
	 */
	private static boolean hasSlideshowContentDifference(SnapImage newImage, SnapImage oldImage, boolean includeId) {
		Object id = newImage.get("id");
		Object modifiedDate = newImage.get("modifiedDate");
		Object dateModified = newImage.get(PhotoUtils.getPROP_DATE_MODIFIED());
		Object dateLong = newImage.get("date_long");
		Object createdDate = newImage.get("createdDate");
		return (includeId && id != null && !id.equals(oldImage.get("id")))
				|| (modifiedDate != null && !modifiedDate.equals(oldImage.get("modifiedDate")))
				|| (dateModified != null && !dateModified.equals(oldImage.get(PhotoUtils.getPROP_DATE_MODIFIED())))
				|| (createdDate != null && !createdDate.equals(oldImage.get("createdDate")))
				|| (dateLong != null && !dateLong.equals(oldImage.get("date_long")));
	}

	/**
	 * The animation callbacks are empty, so the listener reacts to no animation events.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
