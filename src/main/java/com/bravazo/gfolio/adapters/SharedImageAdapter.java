/*
 * Binds a list of SnapImage entries to item views for either a full-size gallery or a thumbnail
 * grid. Each item is a FrameLayout holding an ImageView plus overlays: a label, a spinner, a
 * scrim, a folder name, a favorite indicator, a selection mark and a video control. getView then
 * starts an asynchronous task to fill the image. Two lists are kept: the unfiltered source, and
 * the filtered list that getCount, getItem and getView read. setImages and filter rebuild the
 * filtered list from the source. Load tasks are tracked per container view so a recycled view's
 * earlier load is cancelled, and cancel() stops them all. Subclasses supply view setup, layout
 * params, favorite lookup and the video control.
 */
package com.bravazo.gfolio.adapters;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.GalleryActivity;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.ThumbnailActivity;
import com.bravazo.gfolio.ViewHolder;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.tasks.DLNAThumbGetImageAsyncTask;
import com.bravazo.gfolio.tasks.GetAlbumImageAsyncTask;
import com.bravazo.gfolio.tasks.GetImageAsyncTask;
import com.bravazo.gfolio.tasks.SMBGetImageAsyncTask;
import com.bravazo.gfolio.tasks.SMBThumbGetImageAsyncTask;
import com.bravazo.gfolio.tasks.ThumbGetImageAsyncTask;
import com.bravazo.sharedlibrary.FavoriteUi;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.ZoomImageView;
import com.bravazo.sharedlibrary.tasks.ICancelTask;

import fr.castorflex.android.circularprogressbar.CircularProgressDrawable;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class SharedImageAdapter extends BaseAdapter {
	protected Activity m_parent = null;
	/**
	 * The list actually served to the view; it is the same list as m_originalImages while no
	 * filter is set.
	 */
	private List<SnapImage> m_images = null;
	private List<SnapImage> m_originalImages;
	/**
	 * Keyed by the container view's hashCode and holding the last task started for that view. Soft
	 * references mean a task reclaimed under memory pressure can no longer be reached here to be
	 * cancelled.
	 */
	private HashMap<Integer, SoftReference<ICancelTask>> m_viewTaskMap = new HashMap<>();
	private SnapAlbum m_album;
	private String m_type;
	private Bravazo m_bravazo;
	/**
	 * Stored lowercased; the empty string means no filter, which setImages checks to skip
	 * filtering.
	 */
	private String m_filter = "";
	
	public SharedImageAdapter(Activity activity, Bravazo bravazo, SnapAlbum album, List<SnapImage> images, String type) {
		m_parent = activity;
		m_images = images;
		m_originalImages = images;
		m_album = album;
		m_type = type;
		m_bravazo = bravazo;
		// Applies any text already in the activity's search field, except in multiselect mode. An
		// empty field matches the initial empty filter, so nothing changes.
		if (activity instanceof ThumbnailActivity && !((ThumbnailActivity)activity).isMultiselect()) {
			EditText editSearchText = (EditText)activity.findViewById(R.id.searchField);

			if (editSearchText != null) {
				filter(editSearchText.getText().toString());
			}
		}
	}
	
	/**
	 * Re-applies the current source list with videos removed. Because setImages stores the result
	 * as the new source, videos stay out until a later setImages call brings them back.
	 */
	public void filterVideos() {
		setImages(m_originalImages, true);
	}

	public void setImages(List<SnapImage> images) {
		setImages(images, false);
	}
	
	/**
	 * With suppressVideo, entries whose "type" is "video" are dropped. If that would leave
	 * nothing, as for an album of only videos, the full list is kept. The current filter is
	 * re-applied, but no notifyDataSetChanged is issued here, so the caller must refresh.
	 */
	public void setImages(List<SnapImage> images, boolean suppressVideo) {
		if (suppressVideo) {
			List<SnapImage> cloned = new ArrayList<>();
			for (SnapImage image : images) {
				if (!"video".equals(image.get("type"))) {
					cloned.add(image);
				}
			}
			if (cloned.size() > 0) {
				images = cloned;
			}
		}
		m_originalImages = images;
		m_images = m_filter.equals("") ? images : ListItemAdapter.filter(images, m_filter);
	}
	
	public List<SnapImage> getImages() {
		return m_images;
	}
	
	public void setAlbum(SnapAlbum album) {
		m_album = album;
	}
	
	public String getFilter() {
		return m_filter;
	}
	
	/**
	 * Input is lowercased before comparing, so after "cat" a call with "Cat" is a no-op.
	 * Whitespace-only input clears the filter and restores the source list. Only an actual change
	 * notifies the view.
	 */
	public void filter(String filter) {
		filter = filter.toLowerCase();
		if (!filter.equals(m_filter)) {
			if (filter.trim().equals("")) {
				m_filter = "";
				m_images = m_originalImages;
			}
			else {
				m_filter = filter;
				m_images = ListItemAdapter.filter(m_originalImages, filter);
			}
			this.notifyDataSetChanged();
		}
	}


	@Override
	public int getCount() {
		return m_images.size();
	}

	@Override
	public Object getItem(int position) {
		return m_images.get(position);
	}

	@Override
	public long getItemId(int position) {
		return m_images.get(position).hashCode();
	}

	public abstract View addVideoControl(SnapImage image);

	/**
	 * Builds a new container or reuses a recycled one, resets its overlays for this item, then
	 * chooses between a cache hit, a static icon or a load task.
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Recycling bookkeeping only runs in thumbnail screens. A recycled view whose id already
		// equals this position is returned as is, so no new load starts.
		if (view != null && m_parent instanceof ThumbnailActivity) {
			if (view.getId() == position) {
				return view;
			}
			// the recycled view is about to show another item, so its pending load is stale
			SoftReference<ICancelTask> ref = m_viewTaskMap.remove(view.hashCode());
			if (ref != null) {
				ICancelTask oldTask = ref.get();
				if (oldTask != null) {
					oldTask.cancel(true);
				}
			}
		}
		ImageView imageView = null;
		ViewHolder holder = null;
		SnapImage image = m_images.get(position);
		String type = (String)image.get("type");
		boolean isVideo = "video".equals(type);
		// A new view is wired as container → tag ImageView → tag ViewHolder. Every later pass
		// reaches the overlays through view.getTag() and then imageView.getTag().
		if (view == null) {
			if (this instanceof GalleryListAdapter) {
				imageView = new ZoomImageView(m_parent, ((GalleryActivity)m_parent).isSlideshow(), SDKHelper.isTV(m_parent));
			}
			else {
				imageView = new ImageView(m_parent);
			}
			holder = new ViewHolder();
			imageView.setTag(holder);
	
			final TextView textView = new TextView(m_parent);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			// Keeps the label 20 dp clear of each side, scaled to the screen density.
			lp.leftMargin = SDKHelper.scaleToDPI(m_parent, 20);
			lp.rightMargin = SDKHelper.scaleToDPI(m_parent, 20);
			textView.setLayoutParams(lp);
			textView.setGravity(Gravity.CENTER);
			if (this instanceof GalleryListAdapter) {
				textView.setText("");
			}
			else {
				textView.setText("");
			}
			textView.setTextSize(9);
			textView.setTypeface(Typeface.MONOSPACE);
			holder.m_textView = textView;
			
			// Gallery items get a 14-size label and a centred 50 dp spinner in the accent colour.
			// Thumbnail items instead get a scrim, an optional folder label, a favorite indicator
			// and a selection overlay, and no spinner, so holder.mProgress stays null for them.
			if (this instanceof GalleryListAdapter) {
				FrameLayout frameLayout = new FrameLayout(m_parent);
				view = frameLayout;
				frameLayout.setLayoutParams(getLayoutParams());
				frameLayout.addView(imageView);
				textView.setTextSize(14);
				frameLayout.addView(textView);

				ProgressBar progressBar = new ProgressBar(m_parent);
				progressBar.setIndeterminateDrawable(new CircularProgressDrawable.Builder(m_parent)
						.color(m_parent.getResources().getColor(R.color.accent))
						.sweepSpeed(1.0f)
						.strokeWidth(SDKHelper.scaleToDPI(m_parent, 4))
						.style(CircularProgressDrawable.STYLE_ROUNDED)
						.build());

				lp = new FrameLayout.LayoutParams(SDKHelper.scaleToDPI(m_parent, 50), SDKHelper.scaleToDPI(m_parent, 50));
				lp.gravity = Gravity.CENTER;
				progressBar.setLayoutParams(lp);
				holder.mProgress = progressBar;
				frameLayout.addView(progressBar);
			}
			else {
				FrameLayout frameLayout = new FrameLayout(m_parent);
				view = frameLayout;
				
				int padding = 0;
				frameLayout.setPadding(padding, padding, padding, padding);
				frameLayout.setLayoutParams(getLayoutParams());
				frameLayout.addView(imageView);

				// add scrim
				View scrim = new View(m_parent);
				lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				lp.gravity = Gravity.BOTTOM;
				scrim.setBackgroundResource(R.drawable.album_scrim);
				scrim.setLayoutParams(lp);
				frameLayout.addView(scrim);
				holder.mScrim = scrim;
				
				frameLayout.addView(textView);
				// Sizes the image itself from the subclass's layout params, while the scrim and
				// label stay full size.
				FrameLayout.LayoutParams ilp = new FrameLayout.LayoutParams(getLayoutParams().width, getLayoutParams().height);
				imageView.setLayoutParams(ilp);

				if ("folder".equals(image.get("type"))) {
					lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
					TextView folderView = new TextView(m_parent);
					folderView.setLayoutParams(lp);
					folderView.setTextColor(Color.WHITE);
					frameLayout.addView(folderView);
					holder.m_folderView = folderView;
				}
				
				ImageView localFavoriteIndicator = FavoriteUi.createThumbnailIndicator(m_parent);
				FavoriteUi.bindThumbnailIndicator(localFavoriteIndicator, isFavorite((String)image.get("id")));
				frameLayout.addView(localFavoriteIndicator);
				holder.m_localFavoriteIndicator = localFavoriteIndicator;
				
				// Full-size translucent overlay that shows a checkmark only when multiselect is on
				// and this position is selected; otherwise it is hidden.
				ImageView checkBox = new ImageView(m_parent);
				int size = SDKHelper.scaleToDPI(m_parent, 36);
				lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				checkBox.setLayoutParams(lp);
				checkBox.setScaleType(ScaleType.CENTER);
				checkBox.setBackgroundColor(m_parent.getResources().getColor(R.color.accent_transparent));
				holder.m_checkBox = checkBox;
				frameLayout.addView(checkBox);
				// This branch casts the parent to ThumbnailActivity, so non-gallery adapters must
				// run inside one.
				if (((ThumbnailActivity)m_parent).isMultiselect()) {
					checkBox.setVisibility(View.VISIBLE);
					if (((ThumbnailActivity)m_parent).isSelected(position)) {
						checkBox.setImageResource(R.drawable.ic_checkmark);
						checkBox.setVisibility(View.VISIBLE);
					}
					else {					
						checkBox.setImageDrawable(null);
						checkBox.setVisibility(View.GONE);
					}
				}
				else {
					checkBox.setVisibility(View.GONE);
				}
			}
			// The video control starts hidden and is also stored as the label's tag. It is
			// revealed only when an image is shown.
			if (isVideo) {
				View videoView = addVideoControl(image);
				((FrameLayout)view).addView(videoView);
				videoView.setVisibility(View.GONE);
				textView.setTag(videoView);
				holder.m_video = videoView;
			}
			buildImageView(imageView);

			// The image stays hidden until a folder icon, a slideshow, a cache hit or a load task
			// shows it.
			imageView.setVisibility(View.GONE);
			view.setTag(imageView);
			
		} else {
			// Both branches read the ImageView from the container's tag.
			if (this instanceof GalleryListAdapter) {
				imageView = (ImageView) view.getTag();
			}
			else {
				imageView = (ImageView) view.getTag();
			}
			holder = (ViewHolder) imageView.getTag();
			final TextView textView = holder.m_textView;
			// Clears the label, shows any spinner, and drops the old bitmap and video control, so
			// nothing from the previous item shows while this one loads.
			textView.setVisibility(View.GONE);
			textView.setText("");
			
			View progressBar = holder.mProgress;
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
			imageView.setImageBitmap(null);
			imageView.setVisibility(View.GONE);

			if (holder.m_video != null) {
				holder.m_video.setVisibility(View.GONE);
			}
			else if (holder.m_video == null && isVideo) {
				View videoView = addVideoControl(image);
				((ViewGroup)imageView.getParent()).addView(videoView);
				textView.setTag(videoView);
				holder.m_video = videoView;
				videoView.setVisibility(View.GONE);
			}
			FavoriteUi.bindThumbnailIndicator(holder.m_localFavoriteIndicator, isFavorite((String)image.get("id")));
			
			if (holder.m_checkBox != null) {
				ImageView checkBox = holder.m_checkBox;
				if (((ThumbnailActivity)m_parent).isMultiselect()) {
					checkBox.setVisibility(View.VISIBLE);
					if (((ThumbnailActivity)m_parent).isSelected(position)) {
						checkBox.setImageResource(R.drawable.ic_checkmark);
						checkBox.setVisibility(View.VISIBLE);
					}
					else {					
						checkBox.setImageDrawable(null);
						checkBox.setVisibility(View.GONE);
					}
				}
				else {
					checkBox.setVisibility(View.GONE);
				}
			}
		}
		// The image view's id records the position it currently shows.
		imageView.setId(position);
		imageView.setVisibility(View.GONE);
		// In the gallery, zoom is turned off for videos. During a slideshow the image is shown at
		// once, with the label and spinner hidden.
		if (m_parent instanceof GalleryActivity) {
			if (imageView instanceof ZoomImageView) {
				if ("video".equals(type)) {
					((ZoomImageView)imageView).mAllowZoom = false;
				}
				else {
					((ZoomImageView)imageView).mAllowZoom = true;
				}
			}
			if (((GalleryActivity)m_parent).isSlideshow()) {
				imageView.setVisibility(View.VISIBLE);
				holder = (ViewHolder) imageView.getTag();
				final TextView textView = holder.m_textView;
				textView.setVisibility(View.GONE);
				View progressBar = holder.mProgress;
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
			}
		}
		// Folders show their name in white at the bottom, on one line ending in an ellipsis, over
		// the scrim. The static folder icon is set here only in list mode. The label is created
		// now if the view was first built for a non-folder item.
		if ("folder".equals(image.get("type"))) {
			imageView.setVisibility(View.VISIBLE);
			if (m_parent instanceof ThumbnailActivity && ((ThumbnailActivity)m_parent).isList()) {
				imageView.setImageResource(R.drawable.folder);
			}
			
			holder = (ViewHolder) imageView.getTag();
			final TextView textView = holder.m_textView;
			textView.setVisibility(View.GONE);
			View progressBar = holder.mProgress;
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			if (holder.m_folderView != null) {
				holder.m_folderView.setVisibility(View.VISIBLE);
			}
			else {
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
				TextView folderView = new TextView(m_parent);
				folderView.setLayoutParams(lp);
				folderView.setTextColor(Color.WHITE);
				((ViewGroup)imageView.getParent()).addView(folderView);
				holder.m_folderView = folderView;
			}
			String name = (String)image.get("name");
			holder.m_folderView.setText(name);
			holder.m_folderView.setTextSize(12);
			holder.m_folderView.setPadding(2,2,2,2);
			holder.m_folderView.setMaxLines(1);
			holder.m_folderView.setEllipsize(TruncateAt.END);

			if (holder.mScrim != null) {
				holder.mScrim.setVisibility(View.VISIBLE);
			}
		}
		else {
			// Hides the folder label and scrim that a previous folder item may have left on a
			// recycled view.
			holder = (ViewHolder) imageView.getTag();
			if (holder.m_folderView != null) {
				holder.m_folderView.setVisibility(View.GONE);
			}
			if (holder.mScrim != null) {
				holder.mScrim.setVisibility(View.GONE);
			}
		}

		ICancelTask task = null;
		boolean cachedImageVisible = false;
		// The gallery always loads the full image. With a SlideshowGalleryPagerAdapter the album
		// is looked up per position instead of using m_album, and network data uses the SMB
		// loader.
		if (this instanceof GalleryListAdapter) {
			SnapAlbum album = m_album;
			if (((GalleryActivity)m_parent).getGallery().getAdapter() instanceof SlideshowGalleryPagerAdapter) {
				album = ((SlideshowGalleryPagerAdapter)((GalleryActivity)m_parent).getGallery().getAdapter()).getAlbumForPosition(position);
			}
			if (PhotoUtils.isNetwork(image.m_data)) {
				task = new SMBGetImageAsyncTask(m_parent, m_bravazo, imageView, album, image, m_type);
			}
			else {
				task = new GetImageAsyncTask(m_parent, m_bravazo, imageView, album, image, m_type);
			}
		}
		else if (!"folder".equals(image.get("type"))) {
			// thumbnails are stored next to the photo as "<name>-Ti.jpg"
			String id = (String)image.get("id");
			// For example, id "beach.jpg" becomes "beach-Ti.jpg", while "beach.png" keeps its
			// extension and becomes "beach.png-Ti.jpg".
			if (id.endsWith(".jpg")) {
				id = id.substring(0, id.lastIndexOf('.'));
			}
			id += "-Ti.jpg";
			// For album "a1" and image "beach.jpg" this gives ".a1/.beach.jpg/". With
			// Constants.NEW_DIRECTORIES it is empty and thumbnails sit directly in the photo
			// directory.
			String subdir = "." + m_album.get("id") + "/." + image.get("id") + "/";
			if (Constants.NEW_DIRECTORIES) {
				subdir = "";
			}
			File dir = SDKHelper.getPhotoFile(m_parent, subdir);
			File outputFile = new File(dir, PhotoUtils.conformFilename(id, image.m_data, true));
			
			File checkFile = SDKHelper.getExistingPhotoFile(m_parent, subdir + outputFile.getName());
			
			// On a cache hit the bitmap shows immediately, the video control is revealed for
			// videos, and the favorite indicator is revealed unless multiselect is on. No task is
			// created.
			Bitmap bitmap = m_bravazo.checkCache(checkFile.getAbsolutePath());
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				holder = (ViewHolder) imageView.getTag();
				final TextView textView = holder.m_textView;
				textView.setVisibility(View.GONE);
				View progressBar = holder.mProgress;
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
				imageView.setVisibility(View.VISIBLE);
				cachedImageVisible = true;
				if (isVideo) {
					// m_video is non-null for videos, because both creation paths add a control
					// whenever isVideo holds.
					holder.m_video.setVisibility(View.VISIBLE);
				}
				else if (holder.m_video != null) {
					holder.m_video.setVisibility(View.GONE);
				}

				if (((ThumbnailActivity)m_parent).isMultiselect()) {
					holder.m_localFavoriteIndicator.setVisibility(View.GONE);
				}
				else {
					FavoriteUi.revealThumbnailIndicator(holder.m_localFavoriteIndicator);
				}
			}

			// The label and spinner are hidden whether or not the cache hit.
			holder = (ViewHolder) imageView.getTag();
			final TextView textView = holder.m_textView;
			textView.setVisibility(View.GONE);
			View progressBar = holder.mProgress;
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			// On a miss the loader is chosen by source: SMB for network data, and for DLNA an
			// album-cover loader for album entries or a DLNA thumbnail loader otherwise. Local
			// files use the plain thumbnail loader. The width comes from ThumbnailListAdapter, so
			// non-gallery subclasses must be of that type.
			if (!cachedImageVisible) {
				int width = ((ThumbnailListAdapter)this).getSize();
				if (PhotoUtils.isNetwork(image.m_data)) {
					task = new SMBThumbGetImageAsyncTask(m_parent, m_bravazo, imageView, m_album, image, m_type, width, false);
				}
				else if (PhotoUtils.isDLNA(image.m_data)) {
					if (image.isAlbum()) {
						task = new GetAlbumImageAsyncTask(m_parent, m_bravazo, imageView, image.toAlbum());
					}
					else {
						task = new DLNAThumbGetImageAsyncTask(m_parent, m_bravazo, imageView, m_album, image, m_type, width, false);
					}
				}
				else {
					task = new ThumbGetImageAsyncTask(m_parent, m_bravazo, imageView, m_album, image, m_type, width, false);
				}
			}
		}
		if (m_parent instanceof ThumbnailActivity) {
			if ("folder".equals(image.get("type"))) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
				// When "folderThumbnail" is off (it defaults to on), only the static icon is shown
				// and no task runs. Otherwise the album cache is tried first, and on a miss the
				// folder icon is a placeholder while GetAlbumImageAsyncTask loads the cover.
				if (!prefs.getBoolean("folderThumbnail", true)) {
					imageView.setImageResource(R.drawable.folder);
					imageView.setVisibility(View.VISIBLE);
					task = null;
				}
				else {
					String id = (String)image.get("id");
					Bitmap bitmap = m_bravazo.checkAlbumCache(id);
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
						task = null;
					}
					else {
						task = new GetAlbumImageAsyncTask(m_parent, m_bravazo, imageView, image.toAlbum());
						imageView.setImageResource(R.drawable.folder);
					}
					holder = (ViewHolder) imageView.getTag();
					final TextView textView = holder.m_textView;
					textView.setVisibility(View.GONE);
					View progressBar = holder.mProgress;
					if (progressBar != null) {
						progressBar.setVisibility(View.GONE);
					}
					imageView.setVisibility(View.VISIBLE);
				}
			}
			// Records this view's task, even a null one, and cancels whatever task was previously
			// stored for the same container.
			SoftReference<ICancelTask> oldref = m_viewTaskMap.put(view.hashCode(), new SoftReference<>(task));
			if (oldref != null) {
				ICancelTask old = oldref.get();
				if (old != null) {
					old.cancel(true);
				}
			}
		}
		
		if (task != null) {
			// A failure to start the task is logged and swallowed, so rendering of the list
			// continues.
			try {
				task.execute();
			} catch (Throwable t) {
				Bravazo.log("exception on task.execute", t);
			}
		}

		return view;
	}

	/**
	 * Cancels every tracked task that is still reachable and empties the map. Views shown
	 * afterwards find no earlier task to cancel.
	 */
	public void cancel() {
	    for (SoftReference<ICancelTask> running : m_viewTaskMap.values()) {
	    	if (running != null) {
	    		ICancelTask task = running.get();
	    		if (task != null) {
	    			task.cancel(true);
	    		}
	    	}
	    }
	    m_viewTaskMap.clear();
	}
	
	/**
	 * Subclass hooks: prepare a newly built image view, give the item size, and report whether an
	 * image id is a favorite.
	 */
	public abstract void buildImageView(View view);
	public abstract LayoutParams getLayoutParams();
	public abstract boolean isFavorite(String id);
	
}
