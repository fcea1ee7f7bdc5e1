/*
 * Loads one image or thumbnail for an image view, fixes it up, and puts it on screen. The
 * constructor runs first: on the main thread it clears the view and stamps its ViewHolder with
 * this load's blur token. doInBackground then resolves placeholder entries, downloads through
 * getImageWithDLNARecovery, and for zoomable views rotates the bitmap, extracts a palette and a
 * face, and starts the background. It stores any failure in m_exception. onPostExecute must run
 * afterwards: it reads that bitmap and m_exception and updates the views, video controls and
 * slideshow prefetch. Cancellation comes from m_parent, which every stage checks.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.palette.graphics.Palette;

import com.google.mlkit.vision.face.Face;
import com.bravazo.gfolio.AlbumSelector;
import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.GalleryActivity;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.SelectAlbumActivity;
import com.bravazo.gfolio.ThumbnailActivity;
import com.bravazo.gfolio.ViewHolder;
import com.bravazo.gfolio.adapters.SlideshowGalleryPagerAdapter;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.BitmapUtils;
import com.bravazo.sharedlibrary.DLNAConnection;
import com.bravazo.sharedlibrary.DLNAItem;
import com.bravazo.sharedlibrary.FaceUtils;
import com.bravazo.sharedlibrary.FavoriteUi;
import com.bravazo.sharedlibrary.MetaUtils;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SystemUtils;
import com.bravazo.sharedlibrary.ZoomImageView;
import com.bravazo.sharedlibrary.blurry.Blurry;
import com.bravazo.sharedlibrary.database.PhotoMetadata;
import com.bravazo.sharedlibrary.tasks.ICancelTask;

import java.io.File;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class CommonGetImageAsyncTask {
	/**
	 * Supplies cancellation state. doInBackground and onPostExecute call it directly, so it must
	 * be non-null for those calls; the isCancelled helpers treat null as not cancelled.
	 */
	private ICancelTask m_parent = null;
	public Activity m_activity = null;
	private Bravazo m_bravazo = null;
	public ImageView m_view = null;
	private SnapAlbum m_album = null;
	private SnapImage m_image = null;
	/**
	 * "album" sends doInBackground down the favorites-thumbnail path. Any other value is handed to
	 * getURLForType and getImageFileURL to pick the resource.
	 */
	private String m_type = null;
	/**
	 * Set by doInBackground when loading fails. onPostExecute shows it only when the bitmap is
	 * null.
	 */
	private UserException m_exception = null;
	private int m_size = -1;
	/**
	 * Becomes true only when a placeholder resolves to a video. onPostExecute then adds video
	 * controls next to the view.
	 */
	private boolean m_createVideoControls = false;
	/**
	 * Non-null only when the background setting is one of the muted modes (see extractColors).
	 * processBackground reads it on the UI thread.
	 */
	private Palette mColorPalette = null;
	/**
	 * Identity token copied into the view's ViewHolder. A newer load for the same view overwrites
	 * the holder's token, so blur results from this load are dropped once they no longer match.
	 */
	private final Object mBlurRequestToken = new Object();
	public Face mFace = null;

	/**
	 * With a null album, the album is read from the image's "album" entry, so image must be
	 * non-null in that case.
	 */
	public CommonGetImageAsyncTask(ICancelTask parent, Activity activity, Bravazo bravazo, ImageView view, SnapAlbum album, SnapImage image, String type, int size) {
		m_parent = parent;
		m_activity = activity;
		m_bravazo = bravazo;
		m_album = album;
		m_view = view;
		m_image = image;
		m_type  = type;
		m_size = size;
		if (m_album == null)
			m_album = (SnapAlbum)m_image.get("album");

		// View changes happen only on the main thread. A view hidden here for the gallery is made
		// visible again in onPostExecute.
		if (m_view != null && Looper.myLooper() == Looper.getMainLooper()) {
			if (RemoteConfig.bool("wait_until_loaded") && activity instanceof GalleryActivity) {
				m_view.setVisibility(View.GONE);
			}
			// Claiming the holder and clearing both bitmaps stops a reused view from showing the
			// previous image or its background while this one loads.
			ViewHolder holder = (ViewHolder) m_view.getTag();
			if (holder != null) {
				holder.mBlurRequestToken = mBlurRequestToken;
				if (holder.mImageBackground != null) {
					m_view.setImageBitmap(null);
					holder.mImageBackground.setImageBitmap(null);
				}
			}
		}
	}
	
	/**
	 * Returns the bitmap to display. Null with m_exception set means a failure; null without it
	 * means cancellation or an item dropped by DLNA recovery.
	 */
	protected Bitmap doInBackground(Object... params) {
		try {
			if (m_parent.isCancelled()) {
				return null;
			}

			// a placeholder entry is resolved to the real image by its album index
			if ("0".equals(m_image.get("id"))) {
				// tindex is the pager position to update; aindex indexes the album's non-folder
				// items, so it is applied to the filtered list built below.
				Integer tindex = (Integer)m_image.get("tindex");
				Integer aindex = (Integer)m_image.get("aindex");
				List<SnapImage> images = new ArrayList<>();
				// The cast means placeholder entries are only handled inside GalleryActivity.
				List<SnapImage> unfilteredImages = ((GalleryActivity)m_activity).getBravazo().getImages(m_activity, m_album, 0, false, null, false);
				// An empty listing of a root album, whose id is "root", contains "_root" or is
				// "/", falls back to the root image list.
				if ((unfilteredImages == null || unfilteredImages.size() == 0) && (
						"root".equals(m_album.get("id")) ||
								(m_album.get("id") != null && m_album.get("id").toString().contains("_root")) ||
								"/".equals(m_album.get("id")))) {
					SnapImage[] rootImages = m_bravazo.getRootImages(m_activity, 0, false);
					if (rootImages != null) {
						unfilteredImages = Arrays.asList(rootImages);
					}
				}
				if (unfilteredImages == null)
					unfilteredImages = new ArrayList<>();
				// Folders are skipped so aindex counts media only. For example, with [folder,
				// a.jpg, b.mp4], aindex 1 selects b.mp4.
				for (SnapImage image : unfilteredImages) {
					if (!"folder".equals(image.get("type"))) {
						images.add(image);
					}
				}
				if (aindex < images.size()) {
					m_image = images.get(aindex);
				} else if (images.size() == 0) {
					// An empty album returns a blank 10x10 bitmap rather than failing. Nothing
					// after this runs, so there is no rotation or background step.
					return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
				} else {
					Bravazo.log("Dana - Error albumIndex exceeded size: " + images.size(), new Throwable());
					// An out-of-range index is logged, and a random image is shown instead of an
					// error.
					m_image = images.get(new Random().nextInt(images.size()));
				}
				if ("video".equals(m_image.get("type"))) {
					m_createVideoControls = true;
				}
				// The resolved image carries the placeholder's positions, and the adapter slot at
				// tindex is replaced, so later lookups at that position find the real image.
				m_image.put("tindex", tindex);
				m_image.put("aindex", aindex);

				((SlideshowGalleryPagerAdapter) ((GalleryActivity) m_activity).getGallery().getAdapter()).setImage(tindex, m_image);
			}

			String aid = (String) m_album.get("id");
			// Album thumbnails skip the metadata merge and all post-processing below.
			if ("album".equals(m_type)) {
				return getImageWithDLNARecovery(null, aid, true);
			}
			TextView textView = null;
			if (m_view != null && m_view.getTag() != null) {
				ViewHolder holder = (ViewHolder) m_view.getTag();
				textView = holder.m_textView;
			}

			// Storage is ensured before the download. A failed metadata merge is only logged, so
			// it never blocks the image itself.
			if (m_activity instanceof GalleryActivity) {
				m_bravazo.ensureSpace(m_activity, (String) m_album.get("id"));
				try {
					if (MetaUtils.metadataSettingEnabled(m_activity)) {
						PhotoMetadata meta = Bravazo.loadMetadata(m_activity, m_image);
						if (meta != null) {
							MetaUtils.mergeMetadata(m_activity, meta, m_image.m_data);
						}
					}
				} catch (Throwable t) {
					Bravazo.log("", t);
				}
			}

			Bitmap bitmap = getImageWithDLNARecovery(textView, aid, false);


			// Rotation comes first so the palette, face and background are computed from the same
			// bitmap that is returned and displayed.
			if (m_view instanceof ZoomImageView && bitmap != null) {
				bitmap = rotate(bitmap);
				mColorPalette = extractColors(bitmap);
				mFace = extractFace(bitmap);
				processBackground(bitmap);
			}
			return bitmap;
		} catch (UserException e) {
			m_exception = e;
		} catch (Throwable t) {
			// Interruptions, matched by exception type or by message text, mark the parent
			// cancelled instead of recording an error for onPostExecute to show.
			if (t instanceof InterruptedIOException || t instanceof InterruptedException || SystemUtils.exceptionContains(t, "setdatasourcecallback failed") || SystemUtils.exceptionContains(t, "interrupted"))
				m_parent.cancel(false);
			else {
				Bravazo.log("", t);
				// Any other failure is shown as a generic unexpected error, and the original
				// throwable is kept as its cause.
				m_exception = new UserException(R.string.error_unexpected);
				m_exception.initCause(t);
			}
		}
		return null;
	}

	/**
	 * Downloads the image. For DLNA items with no local copy it may refresh metadata first, and
	 * after a recognised 401/404/410 failure it refreshes once and retries once. Returns null on
	 * cancellation, or when an item checked against the server snapshot is no longer there.
	 */
	private Bitmap getImageWithDLNARecovery(TextView textView, String aid, boolean favorites_thumbnail) throws UserException {
		if (shouldRefreshDLNABeforeDownload(aid, favorites_thumbnail)) {
			try {
				// Refreshed values are copied into m_image. A refresh failure other than
				// cancellation is logged, and the download then goes ahead with the saved
				// resource.
				applyRefreshedDLNAMetadata(m_bravazo.refreshDLNAImageBeforeDownload(m_activity, m_album, m_image, favorites_thumbnail));
			} catch (UserException refreshException) {
				if (isDLNARefreshWaitCancelled(refreshException)) {
					return null;
				}
				Bravazo.log("Unable to refresh DLNA metadata before download; trying saved resource", refreshException);
			}
			// For favorites thumbnails, an item missing from the authoritative snapshot yields
			// null instead of an error.
			if (favorites_thumbnail && m_bravazo.isDLNAImageMissingFromAuthoritativeSnapshot(m_activity, m_album, m_image)) {
				return null;
			}
		}
		if (isCancelled() || Thread.currentThread().isInterrupted()) {
			return null;
		}

		String imageId = (String) m_image.get("id");
		String imageURL = m_image.getURLForType(m_activity, m_type);
		// The resource URL is captured before downloading so the retry below can tell whether the
		// refresh changed it.
		String originalResourceURL = Bravazo.dlnaResourceUrl(m_image, favorites_thumbnail);

		try {
			return m_bravazo.getImage(m_activity.getBaseContext(), m_activity, m_parent, textView, aid, imageId, m_image, imageURL, m_size, favorites_thumbnail);
		} catch (UserException e) {
			DLNAResourceFailure resourceFailure = getRecoverableDLNAResourceFailure(e);
			// Failures that are not recognised, or that happen after cancellation, keep their
			// original exception.
			if (resourceFailure == null || isCancelled()) {
				throw e;
			}

			SnapImage refreshedImage;
			try {
				refreshedImage = m_bravazo.refreshDLNAImageAfterHttpFailure(m_activity, m_album, m_image, originalResourceURL, favorites_thumbnail, resourceFailure.m_statusCode);
			} catch (UserException refreshException) {
				if (isDLNARefreshWaitCancelled(refreshException)) {
					return null;
				}
				if (favorites_thumbnail && m_bravazo.isDLNAImageMissingFromAuthoritativeSnapshot(m_activity, m_album, m_image)) {
					return null;
				}
				Bravazo.log("Unable to refresh DLNA metadata after " + resourceFailure.m_logLabel + "; preserving original resource error", refreshException);
				// When the refresh itself fails, the caller sees the original download error, not
				// the refresh error.
				throw e;
			}
			if (isCancelled() || Thread.currentThread().isInterrupted()) {
				return null;
			}
			// A refresh that finds nothing yields null if the item is gone from the snapshot;
			// otherwise the original error stands.
			if (refreshedImage == null) {
				if (m_bravazo.isDLNAImageMissingFromAuthoritativeSnapshot(m_activity, m_album, m_image)) {
					return null;
				}
				throw e;
			}

			applyRefreshedDLNAMetadata(refreshedImage);
			String refreshedResourceURL = Bravazo.dlnaResourceUrl(m_image, favorites_thumbnail);
			// A retry needs a non-empty refreshed URL. NOT_FOUND also needs a URL that differs
			// from the original, while UNAUTHORIZED may retry the same URL.
			if (refreshedResourceURL == null || refreshedResourceURL.isEmpty() ||
					(resourceFailure.m_requiresChangedUrl && refreshedResourceURL.equals(originalResourceURL))) {
				throw e;
			}

			Bravazo.log("Retrying DLNA image after " + resourceFailure.m_logLabel + " with refreshed metadata for " + m_image.get("id"));
			// The second attempt takes the id and URL from the updated m_image. Any failure here
			// propagates, so there is at most one retry.
			return m_bravazo.getImage(m_activity.getBaseContext(), m_activity, m_parent, textView, aid, (String)m_image.get("id"), m_image, m_image.getURLForType(m_activity, m_type), m_size, favorites_thumbnail);
		}
	}

	/**
	 * A pre-download refresh happens only for a connected, refreshable DLNA item with no cache
	 * entry and no non-empty file. File.length returns 0 for a missing file, so missing and empty
	 * files are treated alike.
	 */
	private boolean shouldRefreshDLNABeforeDownload(String aid, boolean favorites_thumbnail) {
		if (aid == null || isCancelled() || !PhotoUtils.isDLNA(m_image.m_data) || !SystemUtils.isConnected(m_activity) || !hasRefreshableDLNAItem()) {
			return false;
		}
		String file = m_bravazo.getImageFileURL(m_activity, aid, m_image, m_type, favorites_thumbnail);
		return m_bravazo.checkCache(file) == null && new File(file).length() == 0;
	}

	/**
	 * Classifies failures by substrings of the exception message. Unauthorized patterns are
	 * checked before not-found patterns, so a message matching both counts as UNAUTHORIZED.
	 */
	private DLNAResourceFailure getRecoverableDLNAResourceFailure(UserException e) {
		if (!hasRefreshableDLNAItem()) {
			return null;
		}
		if (SystemUtils.exceptionContains(e, "dlna_null_connect401") || SystemUtils.exceptionContains(e, "http 401")) {
			return DLNAResourceFailure.UNAUTHORIZED;
		}
		if (SystemUtils.exceptionContains(e, "error_dlna_file_404") ||
				SystemUtils.exceptionContains(e, "dlna_null_connect404") ||
				SystemUtils.exceptionContains(e, "dlna_null_connect410") ||
				SystemUtils.exceptionContains(e, "http 404") ||
				SystemUtils.exceptionContains(e, "http 410") ||
				SystemUtils.exceptionContains(e, "404 not found") ||
				SystemUtils.exceptionContains(e, "410 gone")) {
			return DLNAResourceFailure.NOT_FOUND;
		}
		return null;
	}

	/**
	 * Excludes an item whose id equals the album's id, and one sharing the album's DLNA id. A
	 * missing DLNA id on either side counts as different, so the item stays refreshable.
	 */
	private boolean hasRefreshableDLNAItem() {
		if (m_album == null || m_image == null || !PhotoUtils.isDLNA(m_image.m_data)) {
			return false;
		}
		Object albumId = m_album.get("id");
		Object imageId = m_image.get("id");
		if (albumId != null && albumId.equals(imageId)) {
			return false;
		}
		Object albumDLNAId = m_album.get(DLNAItem.PROP_DLNA_ID);
		Object imageDLNAId = m_image.get(DLNAItem.PROP_DLNA_ID);
		return albumDLNAId == null || imageDLNAId == null || !albumDLNAId.equals(imageDLNAId);
	}


	/**
	 * A null parent counts as not cancelled.
	 */
	private boolean isCancelled() {
		return m_parent != null && m_parent.isCancelled();
	}

	/**
	 * Treats task cancellation, a thread interrupt, or an InterruptedException anywhere in the
	 * cause chain as a cancelled wait.
	 */
	private boolean isDLNARefreshWaitCancelled(Throwable t) {
		if (isCancelled() || Thread.currentThread().isInterrupted()) {
			return true;
		}
		Throwable throwable = t;
		while (throwable != null) {
			if (throwable instanceof InterruptedException) {
				return true;
			}
			throwable = throwable.getCause();
		}
		return false;
	}

	/**
	 * Overwrites a fixed set of resource keys. A key absent from the refreshed item is removed, so
	 * stale URLs or sizes cannot survive. Other keys of m_image are left as they were.
	 */
	private void applyRefreshedDLNAMetadata(SnapImage refreshedImage) {
		if (refreshedImage == null || refreshedImage == m_image) {
			return;
		}
		final String[] refreshedKeys = {
				"id",
				DLNAItem.PROP_DLNA_ID,
				"url",
				"thumbnail",
				PhotoUtils.getPROP_WIDTH(),
				PhotoUtils.getPROP_HEIGHT(),
				PhotoUtils.getPROP_THUMBNAIL_WIDTH(),
				PhotoUtils.getPROP_THUMBNAIL_HEIGHT(),
				PhotoUtils.getPROP_SIZE(),
				PhotoUtils.getPROP_MIMETYPE(),
				PhotoUtils.getPROP_DURATION(),
				PhotoUtils.getPROP_DLNA_TYPE()
		};
		// Locks on m_image so any other code synchronising on the same image never sees a
		// half-copied key set.
		synchronized (m_image) {
			for (String key : refreshedKeys) {
				if (refreshedImage.m_data.containsKey(key)) {
					Object value = refreshedImage.m_data.get(key);
					m_image.m_data.put(key, value);
				} else {
					m_image.m_data.remove(key);
				}
			}
		}
	}

	/**
	 * Paints the area behind a zoomable, non-GIF image as a blur, a darkened blur, or a palette
	 * colour, based on the slideshow or slide background preference. Any error is logged and the
	 * background is left unchanged.
	 */
	public void processBackground(Bitmap bitmap) {
		try {
			String name = (String) m_image.get("name");
			if (name != null && m_view instanceof ZoomImageView && !((String)m_image.get("name")).toLowerCase().endsWith(".gif")) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_activity);
				boolean cropToFill = false;
				// The slideshow and the normal viewer have separate settings, but
				// new_overscan_settings forces the slide setting for both.
				String bk = ((GalleryActivity) m_activity).isSlideshow() ? prefs.getString("slideshowBackground", "black") : prefs.getString("slideBackground", "black");
				if (prefs.getBoolean("new_overscan_settings", false)) {
					bk = prefs.getString("slideBackground", "black");
				}

				// A heap below blur_min_memory megabytes, or a cropToFill setting of "always",
				// replaces any blur with a solid colour. For example, a setting of 256 gives a
				// limit of 268435456 bytes.
				long max = Runtime.getRuntime().maxMemory();
				if (max < (RemoteConfig.number("blur_min_memory") * 1024l * 1024l) || prefs.getString("cropToFill", "never").equals("always")) {
					cropToFill = true;
				}
				// "orientation" crops only when image and screen share an orientation. On a
				// 1920x1080 screen a 4000x3000 photo crops and a 3000x4000 one does not; square
				// screens or images never match.
				if (prefs.getString("cropToFill", "never").equals("orientation")) {
					WindowManager wm = (WindowManager) m_activity.getSystemService(Context.WINDOW_SERVICE);
					DisplayMetrics metrics = new DisplayMetrics();
					Display display = wm.getDefaultDisplay();
					display.getMetrics(metrics);
					if ((metrics.widthPixels > metrics.heightPixels && bitmap.getWidth() > bitmap.getHeight()) ||
							(metrics.heightPixels > metrics.widthPixels && bitmap.getHeight() > bitmap.getWidth())) {
						cropToFill = true;
					}
				}
				// some DLNA servers' videos always get a black background instead of a blur
				String background = bk;
				if (PhotoUtils.isDLNAVideo(m_image.m_data)) {
					Long type = (Long)m_image.get(PhotoUtils.getPROP_DLNA_TYPE());
					if (type != null && (type.longValue() == DLNAConnection.getTYPE_BUFFALO() || type.longValue() == DLNAConnection.getTYPE_TWONKY())) {
						background = "black";
					}
				}
				// Blur defaults to radius 48 with sampling 4. The zoom and Ken Burns animations
				// use 16 and 16.
				int blurRadius = 48;
				int blurSampling = 4;
				String animation = prefs.getString("slideshowAnimation", "0");
				if ("zoomin".equals(animation) || "zoomout".equals(animation) | "kenburns".equals(animation)) {
					blurRadius = 16;
					blurSampling = 16;
				}
				// Blur modes need an SDK level at or above blur_min_version. Cropping uses a solid
				// colour that follows the light or dark gallery theme; Android S with new_blur
				// uses the off-main path; otherwise Blurry renders into the background view.
				if (Build.VERSION.SDK_INT >= RemoteConfig.number("blur_min_version") && background.equals("blur")) {
					final ViewHolder holder = (ViewHolder) m_view.getTag();
					if (holder.mImageBackground != null) {
						if (cropToFill) {
							m_activity.runOnUiThread(new Runnable() {
								public void run() {
									if (SDKHelper.isLightGallery((GalleryActivity)m_activity)) {
										holder.mImageBackground.setBackgroundColor(m_activity.getResources().getColor(R.color.ef_white));
									} else {
										holder.mImageBackground.setBackgroundColor(m_activity.getResources().getColor(R.color.black));
									}
								}
							});
						} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && RemoteConfig.bool("new_blur")) {
							renderBlurredBackground(bitmap, null, holder);
						} else {
							Blurry.with(m_activity).radius(blurRadius).sampling(blurSampling).from(bitmap).into(SDKHelper.getRenderscript(m_activity), holder.mImageBackground);
						}
					}
				} else if (Build.VERSION.SDK_INT >= RemoteConfig.number("blur_min_version") && background.equals("blur_dark")) {
					final ViewHolder holder = (ViewHolder) m_view.getTag();
					if (holder.mImageBackground != null) {
						if (cropToFill) {
							m_activity.runOnUiThread(new Runnable() {
								public void run() {
									if (SDKHelper.isLightGallery((GalleryActivity)m_activity)) {
										holder.mImageBackground.setBackgroundColor(m_activity.getResources().getColor(R.color.ef_white));
									} else {
										holder.mImageBackground.setBackgroundColor(m_activity.getResources().getColor(R.color.black));
									}
								}
							});
						} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && RemoteConfig.bool("new_blur")) {
							renderBlurredBackground(bitmap, m_activity.getResources().getColor(R.color.semitransparent), holder);
						} else {
							Blurry.with(m_activity).radius(blurRadius).sampling(blurSampling).color(m_activity.getResources().getColor(R.color.semitransparent)).from(bitmap).into(SDKHelper.getRenderscript(m_activity), holder.mImageBackground);
						}
					}
				} else if (mColorPalette != null) {
					final ViewHolder holder = (ViewHolder) m_view.getTag();
					if (holder.mImageBackground != null) {
						final String bk2 = bk;
						m_activity.runOnUiThread(new Runnable() {
							public void run() {
								if (bk2.equals("muted")) {
									// getDominantColor returns its argument only when there is no
									// dominant swatch. The muted colour, or the lightbox colour
									// after it, is therefore only a fallback.
									holder.mImageBackground.setImageDrawable(new ColorDrawable(mColorPalette.getDominantColor(mColorPalette.getMutedColor(m_activity.getResources().getColor(R.color.lightbox_background)))));
								} else if (bk2.equals("muted_light")) {
									holder.mImageBackground.setImageDrawable(new ColorDrawable(mColorPalette.getDominantColor(mColorPalette.getLightMutedColor(m_activity.getResources().getColor(R.color.lightbox_background)))));
								} else if (bk2.equals("muted_dark")) {
									holder.mImageBackground.setImageDrawable(new ColorDrawable(mColorPalette.getDominantColor(mColorPalette.getDarkMutedColor(m_activity.getResources().getColor(R.color.lightbox_background)))));
								}
							}
						});
					}
				}
			}
		} catch (Throwable t) {
			Bravazo.log("", t);
		}
	}

	/**
	 * The blur generation is captured on the calling thread, before the work is queued, so a
	 * generation bump in between still invalidates the result.
	 */
	private void renderBlurredBackground(final Bitmap bitmap, final Integer color, final ViewHolder holder) {
		final long blurGeneration = BitmapUtils.getBlurGeneration();
		BitmapUtils.runBlurOffMain(new Runnable() {
			@Override
			public void run() {
				renderBlurredBackgroundOffMain(bitmap, color, holder, mBlurRequestToken, blurGeneration);
			}
		});
	}

	private boolean isTaskCancelled() {
		return m_parent != null && m_parent.isCancelled();
	}

	/**
	 * Checks the same conditions at three points: before blurring, after blurring, and on the UI
	 * thread before display. A mismatch at any point drops the result. Mismatches include a newer
	 * load owning the holder token, a newer blur generation, a finishing activity, or the view
	 * being detached or rebound. This code recycles the blurred bitmap unless it reaches the view.
	 */
	private void renderBlurredBackgroundOffMain(final Bitmap bitmap, final Integer color, final ViewHolder holder, final Object requestToken, final long blurGeneration) {
		try {
			if (isTaskCancelled() || holder.mBlurRequestToken != requestToken || !BitmapUtils.isBlurGenerationCurrent(blurGeneration) || bitmap == null || bitmap.isRecycled() || m_activity.isFinishing() || m_activity.isDestroyed()) {
				return;
			}
			final Bitmap blurBitmap = BitmapUtils.blur(m_activity, bitmap, color);
			final BitmapDrawable blurDrawable = new BitmapDrawable(m_activity.getResources(), blurBitmap);
			if (isTaskCancelled() || holder.mBlurRequestToken != requestToken || !BitmapUtils.isBlurGenerationCurrent(blurGeneration) || m_activity.isFinishing() || m_activity.isDestroyed()) {
				blurBitmap.recycle();
				return;
			}
			m_activity.runOnUiThread(new Runnable() {
				public void run() {
					if (isTaskCancelled() || holder.mBlurRequestToken != requestToken || !BitmapUtils.isBlurGenerationCurrent(blurGeneration) || m_activity.isFinishing() || m_activity.isDestroyed() || m_view == null || !m_view.isAttachedToWindow() || m_view.getTag() != holder || holder.mImageBackground == null) {
						if (!blurBitmap.isRecycled()) {
							blurBitmap.recycle();
						}
						return;
					}
					try {
						holder.mImageBackground.setImageDrawable(blurDrawable);
					} catch (Throwable t) {
						Bravazo.log("", t);
						if (!blurBitmap.isRecycled()) {
							blurBitmap.recycle();
						}
						// If setting the drawable throws, the bitmap is recycled, so the view is
						// cleared to stop it keeping a recycled bitmap.
						holder.mImageBackground.setImageBitmap(null);
					}
				}
			});
		} catch (Throwable t) {
			Bravazo.log("", t);
			// On a failed blur the background is cleared, but only while this request is still
			// current.
			if (!isTaskCancelled() && BitmapUtils.isBlurGenerationCurrent(blurGeneration) && !m_activity.isFinishing() && !m_activity.isDestroyed()) {
				m_activity.runOnUiThread(new Runnable() {
					public void run() {
						if (isTaskCancelled() || holder.mBlurRequestToken != requestToken || !BitmapUtils.isBlurGenerationCurrent(blurGeneration) || m_activity.isFinishing() || m_activity.isDestroyed() || m_view == null || !m_view.isAttachedToWindow() || m_view.getTag() != holder || holder.mImageBackground == null) {
							return;
						}
						holder.mImageBackground.setImageBitmap(null);
					}
				});
			}
		}
	}

	/**
	 * Builds a palette only for the muted background modes, resolving the preference the same way
	 * as processBackground. Returns null otherwise.
	 */
	public Palette extractColors(Bitmap bitmap) {
		if (bitmap != null && m_activity instanceof GalleryActivity) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_activity);
			String bk = ((GalleryActivity) m_activity).isSlideshow() ? prefs.getString("slideshowBackground", "black") : prefs.getString("slideBackground", "black");
			if (prefs.getBoolean("new_overscan_settings", false)) {
				bk = prefs.getString("slideBackground", "black");
			}
			if (bk.equals("muted") || bk.equals("muted_light") || bk.equals("muted_dark")) {
				return Palette.from(bitmap).generate();
			}
		}
		return null;
	}

	/**
	 * Detects a face only for a slideshow using a zoom or Ken Burns animation, or when cropToFill
	 * is "orientation" or "always". Errors give null.
	 */
	public Face extractFace(Bitmap bitmap) {
		try {
			boolean animated = false;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_activity);
			if (bitmap != null && m_activity instanceof GalleryActivity) {
				String animation = prefs.getString("slideshowAnimation", "0");
				if ("zoomin".equals(animation) || "zoomout".equals(animation) | "kenburns".equals(animation)) {
					animated = true;
				}
				if ((((GalleryActivity) m_activity).isSlideshow() && animated) || prefs.getString("cropToFill", "never").equals("orientation") || prefs.getString("cropToFill", "never").equals("always")) {
					return FaceUtils.extractFace(bitmap);
				}
			}
		} catch (Throwable t) {
			Bravazo.log("", t);
		}
		return null;
	}

	/**
	 * With forceLandscape on, turns the image to match the screen's orientation. For example, a
	 * 1080x1920 screen with a 4000x3000 image rotates 90 degrees, while a 1920x1080 screen with a
	 * 3000x4000 image rotates 270. Otherwise a TV applies its rotatetv preference, and a parse
	 * failure leaves the bitmap unchanged.
	 */
	public Bitmap rotate(Bitmap bitmap) {
		if (m_activity instanceof GalleryActivity) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_activity);
			if (prefs.getBoolean("forceLandscape", false)) {
				WindowManager wm = (WindowManager) m_activity.getSystemService(Context.WINDOW_SERVICE);
				DisplayMetrics metrics = new DisplayMetrics();
				Display display = wm.getDefaultDisplay();
				display.getMetrics(metrics);
				int rotate = 0;
				if (metrics.heightPixels > metrics.widthPixels && bitmap.getWidth() > bitmap.getHeight()) {
					rotate = 90;
				} else if (metrics.widthPixels > metrics.heightPixels && bitmap.getHeight() > bitmap.getWidth()) {
					rotate = 270;
				}
				if (rotate > 0) {
					Matrix matrix = new Matrix();
					matrix.postRotate(rotate);
					return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				}
			} else {
				try {
					if (SDKHelper.isTV(m_activity)) {
						int rotatetv = Integer.parseInt(prefs.getString("rotatetv", "0"));
						if (rotatetv > 0) {
							Matrix matrix = new Matrix();
							matrix.postRotate(rotatetv);
							return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
						}
					}
				} catch (Throwable t) {
					Bravazo.log("", t);
				}
			}
		}
		return bitmap;
	}

	/**
	 * Applies the result on the UI thread. Rounded thumbnails go to album pickers and list views;
	 * other views show an error, the image, or a fallback message, then sync video controls and
	 * request slideshow prefetch.
	 */
	protected void onPostExecute(Bitmap bitmap) {
		if (m_parent.isCancelled()) {
		} else if (m_view != null) {
			m_view.setVisibility(View.VISIBLE);
			if (m_activity instanceof AlbumSelector || (m_activity instanceof ThumbnailActivity && ((ThumbnailActivity)m_activity).isList()) || m_activity instanceof SelectAlbumActivity) {
				if (!m_parent.isCancelled() && bitmap != null && !bitmap.isRecycled()) {
					m_view.setImageBitmap(Bravazo.getRoundedCornerBitmap(m_activity, bitmap));
				}
			} else {
				// An error with no bitmap hides the gallery's loading view. The invalid_grant
				// preference closes the activity outright, skipping the prefetch below.
				if (bitmap == null && m_exception != null) {
					if (m_activity instanceof GalleryActivity) {
						View loading = m_activity.findViewById(R.id.loading);
						if (loading != null)
							loading.setVisibility(View.GONE);
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_activity);
						if (prefs.getBoolean("invalid_grant", false)) {
							m_activity.finish();
							return;
						}
					}
					if (m_view != null && m_view.getTag() != null) {
						if (((ViewHolder) m_view.getTag()).m_textView != null) {
							// The exception's resource text is the fallback message, wrapped in
							// the "unable to load photo" string.
							String str = PhotoUtils.exceptionMessage(m_activity, m_exception, m_activity.getResources().getString(m_exception.getResourceText()));
							((ViewHolder) m_view.getTag()).m_textView.setText(m_activity.getResources().getString(com.bravazo.sharedlibrary.R.string.unable_to_load_photo, str));
							((ViewHolder) m_view.getTag()).m_textView.setVisibility(View.VISIBLE);
						}
						View progress = ((ViewHolder) m_view.getTag()).mProgress;
						if (progress != null) {
							progress.setVisibility(View.GONE);
						}
					}
				} else if (m_parent.isCancelled()) {
				} else if (bitmap != null && !bitmap.isRecycled()) {
					// Video controls are added hidden to the view's parent FrameLayout and
					// recorded in the holder, and also as the text view's tag. The visibility sync
					// below reveals them.
					if (m_activity instanceof GalleryActivity && m_createVideoControls) {
						View videoControls = ((GalleryActivity) m_activity).getGallery().getGalleryPagerAdapter().getListAdapter().addVideoControl(m_image);
						((FrameLayout) m_view.getParent()).addView(videoControls);
						videoControls.setVisibility(View.GONE);
						((ViewHolder) m_view.getTag()).m_textView.setTag(videoControls);
						((ViewHolder) m_view.getTag()).m_video = videoControls;
					}
					if (m_parent.isCancelled()) {
					} else {
						// GIFs are reloaded from the cached file so they animate. API 28+ uses
						// AnimatedImageDrawable; otherwise a WebView is laid over the zoom view.
						if (m_image.get("name") != null && m_view instanceof ZoomImageView && ((String)m_image.get("name")).toLowerCase().endsWith(".gif") && !Constants.AMAZON_NO_GIF) {
							String path = Uri.fromFile(new File(m_bravazo.getImageFileURL(m_activity, (String) m_album.get("id"), m_image, "image", false))).toString();
							Drawable drawable = BitmapUtils.loadAnimatedGIF(m_activity, new File(path.replace("file://", "/")));
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && drawable instanceof AnimatedImageDrawable) {
								Bravazo.log("Dana - using new animated gif");
								// A blank bitmap of the decoded size gives ZoomImageView its
								// dimensions before the animated drawable replaces the content.
								Bitmap placeholder = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
								((ZoomImageView) m_view).setImage(m_activity, placeholder, placeholder.getWidth(), placeholder.getHeight(), 0);
								m_view.setImageDrawable(drawable);
								m_view.setScaleType(ImageView.ScaleType.FIT_CENTER);

								((AnimatedImageDrawable)drawable).start();
							} else {
								ViewHolder holder = (ViewHolder)m_view.getTag();
								if (holder.mImageBackground != null) {
									if (SDKHelper.isLightGallery((GalleryActivity)m_activity)) {
										holder.mImageBackground.setBackgroundColor(m_activity.getResources().getColor(R.color.ef_white));
									} else {
										holder.mImageBackground.setBackgroundColor(m_activity.getResources().getColor(R.color.black));
									}
								}
								WebView webView = new WebView(m_activity);
								webView.setBackgroundColor(Color.TRANSPARENT);
								webView.setVerticalScrollBarEnabled(false);
								webView.setDescendantFocusability(WebView.FOCUS_BLOCK_DESCENDANTS);
								webView.setFocusable(false);
								// Taps inside the WebView are forwarded to the gallery, and D-pad
								// left and right press the navigation buttons, so the overlay does
								// not swallow gallery navigation.
								final GestureDetector gestureDetector = new GestureDetector(m_activity, new GestureDetector.SimpleOnGestureListener() {
									@Override
									public boolean onSingleTapUp(MotionEvent e) {
										((GalleryActivity)m_activity).onSingleTapUp();
										return super.onSingleTapUp(e);
									}
								});
								webView.setOnTouchListener(new View.OnTouchListener() {
									@Override
									public boolean onTouch(View v, MotionEvent event) {
										return gestureDetector.onTouchEvent(event);
									}
								});
								webView.setOnKeyListener(new View.OnKeyListener() {
									@Override
									public boolean onKey(View v, int keyCode, KeyEvent event) {
										if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
											m_activity.findViewById(R.id.left).performClick();
											return true;
										} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
											m_activity.findViewById(R.id.right).performClick();
											return true;
										}
										return false;
									}
								});
								webView.getSettings().setSupportZoom(false);
								webView.getSettings().setBuiltInZoomControls(false);

								((ViewHolder) m_view.getTag()).m_webView = webView;
								WindowManager wm = (WindowManager) m_activity.getSystemService(Context.WINDOW_SERVICE);
								DisplayMetrics metrics = new DisplayMetrics();
								Display display = wm.getDefaultDisplay();
								display.getMetrics(metrics);
								String maxValue = "100% auto";
								// Compares aspect ratios by cross-multiplying in long. On a
								// 1080x1920 screen, a 4000x3000 image gives 7680000 > 3240000, so
								// it fits the width ("100% auto"). A 1000x3000 image gives 1920000
								// ≤ 3240000, so it fits the height.
								if ((long) bitmap.getWidth() * metrics.heightPixels <= (long) metrics.widthPixels * bitmap.getHeight()) {
									maxValue = "auto 100%";
								}
								final int rotatetv = SDKHelper.isTV(m_activity) ? Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(m_activity).getString("rotatetv", "0")) : 0;
								if (rotatetv != 0) {
									webView.getSettings().setAllowFileAccess(true);
									// With a TV rotation set, an img element is centred and
									// rotated by CSS instead of using a background image.
									webView.loadDataWithBaseURL("file://", "<html><body style=\"margin: 0; padding: 0; width: 100%; height: 100%; display: flex; justify-content: center; align-items: center;\"><img src=\"" + path + "\" style=\"margin: 0; padding: 0; width: 100vh; height: auto; object-fit: contain; transform: rotate(" + rotatetv + "deg);\" /></body></html>", "text/html", "utf-8", null);
								} else {
									webView.getSettings().setAllowFileAccess(true);
									webView.loadDataWithBaseURL("file://", "<html width=\"100%\" height=\"100%\" style=\"background:url(" + path + ") no-repeat center center; background-size: " + maxValue + ";\" />", "text/html", "utf-8", null);
								}
								// A blank bitmap sizes the zoom view under the WebView, which is
								// then added on top in the same FrameLayout.
								Bitmap opaque = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
								((ZoomImageView) m_view).setImage(m_activity, opaque, opaque.getWidth(), opaque.getHeight(), 0);
								((FrameLayout) m_view.getParent()).addView(webView);
							}
						} else {
							// A view under 100px per side is treated as not laid out. The size
							// then comes from the display metrics, or from the gallery layout's
							// drawing rect when that exceeds 200px per side.
							int width = 0;
							int height = 0;
							if (m_view instanceof ZoomImageView) {
								width = m_view.getWidth();
								height = m_view.getHeight();
								if (width < 100 || height < 100) {
									WindowManager wm = (WindowManager) m_activity.getSystemService(Context.WINDOW_SERVICE);
									DisplayMetrics metrics = new DisplayMetrics();
									Display display = wm.getDefaultDisplay();
									display.getMetrics(metrics);
									width = metrics.widthPixels;
									height = metrics.heightPixels;
									Rect rect = new Rect();
									m_activity.findViewById(R.id.gallerylayout).getDrawingRect(rect);
									if (rect.width() > 200 && rect.height() > 200) {
										width = rect.width();
										height = rect.height();
									}
								}
								((ZoomImageView) m_view).mFace = mFace;
								((ZoomImageView) m_view).setImage(m_activity, bitmap, width, height, 0);
							} else {
								m_view.setImageBitmap(bitmap);
							}
						}
						m_view.setVisibility(View.VISIBLE);
						ViewHolder holder = (ViewHolder) m_view.getTag();
						if (holder != null) {
							if (holder.m_textView != null) {
								holder.m_textView.setVisibility(View.GONE);
							}
							View progress = holder.mProgress;
							if (progress != null) {
								progress.setVisibility(View.GONE);
							}
							String type = (String) m_image.get("type");
							if ("video".equals(type)) {
								if (holder.m_video != null) {
									holder.m_video.setVisibility(View.VISIBLE);
								}
							} else if (holder.m_video != null) {
								holder.m_video.setVisibility(View.GONE);
							}
							// The favorite indicator stays hidden during multiselect; otherwise it
							// is revealed.
							if (holder.m_localFavoriteIndicator != null) {
								if (m_activity instanceof ThumbnailActivity && ((ThumbnailActivity)m_activity).isMultiselect()) {
									holder.m_localFavoriteIndicator.setVisibility(View.GONE);
								} else {
									FavoriteUi.revealThumbnailIndicator(holder.m_localFavoriteIndicator);
								}
							}
						}
					}
				} else {
					// A null or recycled bitmap with no exception shows the thumbnail error in the
					// gallery, while elsewhere it only sets the text and keeps it hidden.
					Bravazo.log("doPostExecute is setting a null or recycled bitmap!!!");
					if (m_view.getTag() != null) {
						if (((ViewHolder) m_view.getTag()).m_textView != null) {
							if (m_activity instanceof GalleryActivity) {
								String str = m_activity.getResources().getString(R.string.thumb_error);
								((ViewHolder) m_view.getTag()).m_textView.setText(m_activity.getResources().getString(com.bravazo.sharedlibrary.R.string.unable_to_load_photo, str));
								((ViewHolder) m_view.getTag()).m_textView.setVisibility(View.VISIBLE);
							} else {
								((ViewHolder) m_view.getTag()).m_textView.setText(R.string.thumb_error);
								((ViewHolder) m_view.getTag()).m_textView.setVisibility(View.GONE);
							}
						}
						View progress = ((ViewHolder) m_view.getTag()).mProgress;
						if (progress != null) {
							progress.setVisibility(View.GONE);
						}
					}
				}
				// Runs after whichever branch above was taken, so video controls always end up
				// matching the image type.
				if (m_view != null) {
					ViewHolder holder = (ViewHolder) m_view.getTag();
					if (holder != null) {
						if (m_image != null) {
							String type = (String) m_image.get("type");
							if ("video".equals(type)) {
								if (holder.m_video != null) {
									holder.m_video.setVisibility(View.VISIBLE);
								}
							} else if (holder.m_video != null) {
								holder.m_video.setVisibility(View.GONE);
							}
						}
					}
				}

				// Prefetch is requested on every outcome of this branch except the invalid-grant
				// exit, including errors.
				if (m_activity instanceof GalleryActivity) {
					((GalleryActivity)m_activity).downloadForSlideShow(m_image);
				}
			}
		} else if (m_parent.isCancelled()) {
		}
		else if (m_activity instanceof GalleryActivity) {
			((GalleryActivity)m_activity).downloadForSlideShow(m_image);
		}
	}

	// HTTP failures that may be recovered by refreshing the DLNA item's metadata
	private enum DLNAResourceFailure {
		/**
		 * UNAUTHORIZED may retry with an unchanged URL, while NOT_FOUND retries only when the
		 * refreshed URL differs. The status code is passed to the refresh call, and the label
		 * appears in log messages.
		 */
		UNAUTHORIZED(HttpURLConnection.HTTP_UNAUTHORIZED, false, "401"),
		NOT_FOUND(HttpURLConnection.HTTP_NOT_FOUND, true, "404/410");

		private final int m_statusCode;
		private final boolean m_requiresChangedUrl;
		private final String m_logLabel;

		DLNAResourceFailure(int statusCode, boolean requiresChangedUrl, String logLabel) {
			m_statusCode = statusCode;
			m_requiresChangedUrl = requiresChangedUrl;
			m_logLabel = logLabel;
		}
	}
}
