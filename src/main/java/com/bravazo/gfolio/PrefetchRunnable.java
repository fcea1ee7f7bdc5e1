/*
 * Fetches or decodes one image ahead of display on a Prefetcher pool thread. run() first turns a
 * gallery placeholder into the real album image, then builds the expected cache file name. It then
 * either asks Bravazo to download the image or, for a thumbnail already on disk, decodes it into
 * the image cache. Cancellation combines a local flag, thread interruption and the Prefetcher
 * generation captured at construction, so restarting a queue makes every older task stop at its
 * next check.
 */
package com.bravazo.gfolio;

import android.app.Activity;
import android.os.SystemClock;

import com.bravazo.gfolio.adapters.SlideshowGalleryPagerAdapter;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.ImageCache;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SystemUtils;
import com.bravazo.sharedlibrary.VideoPosterRequestContext;
import com.bravazo.sharedlibrary.tasks.ICancelTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class PrefetchRunnable implements Runnable, ICancelTask {
    Activity m_context = null;
	Bravazo m_bravazo = null;
	SnapAlbum m_album = null;
	SnapImage m_image = null;
    String m_type = "album";
    int m_priority = 0;
    /**
     * Volatile so that a cancel() from another thread is seen by the worker thread polling
     * isCancelled().
     */
    volatile boolean m_cancelled = false;
    private final long mRequestStartedAt = SystemClock.elapsedRealtime();
    /**
     * Value returned by Prefetcher's restart call when this task was queued; isCancelled()
     * compares it with the current generation.
     */
    private final long mGeneration;

	public PrefetchRunnable(Activity context, Bravazo bravazo, SnapAlbum album, SnapImage image, String type, int priority, long generation) {
        mGeneration = generation;
		m_context = context;
		m_bravazo = bravazo;
		m_album = album;
		m_image = image;
        m_type = type;
        m_priority = priority;
	}

	@Override
	public void run() {
		// Registers this task and its creation time for video-poster requests made on this thread;
		// the finally block exits with the returned token.
		Object requestToken = VideoPosterRequestContext.enter(mRequestStartedAt, this);
		try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			if (isCancelled()) {
				return;
			}
			
			// a gallery placeholder only carries its position; look up the real album and image
			if (m_context instanceof GalleryActivity && "0".equals(m_image.get("id"))) {
				int tindex = (Integer)m_image.get("tindex");
				int aindex = (Integer)m_image.get("aindex");
				m_album = ((SlideshowGalleryPagerAdapter)((GalleryActivity)m_context).getGallery().getAdapter()).getAlbumForPosition(tindex);
				List<SnapImage> realImages = new ArrayList<SnapImage>();
				List<SnapImage> images = ((GalleryActivity)m_context).getBravazo().getImages(m_context, m_album, 0,false,null,false);
				
				// Without braces, the root-image fallback is the body of this if, so it is tried
				// only when the album listing is null or empty and the album id is "root",
				// contains "_root" or is "/".
				if (images == null || images.size() == 0)
					if ("root".equals(m_album.get("id")) || (m_album.get("id") != null && m_album.get("id").toString().contains("_root")) || "/".equals(m_album.get("id"))) {
						SnapImage[] rootImages = m_bravazo.getRootImages(m_context, 0,false);
						if (rootImages != null)
							images = Arrays.asList(rootImages);
					}
				if (images == null)
					return;
	            // Folders are dropped so that aindex counts only real images; e.g. with listing
	            // [folder, a, b] and aindex 1 the chosen image is b.
	            for (SnapImage image : images) {
	                if (!"folder".equals(image.get("type")))
	                    realImages.add(image);
	            }
				if (aindex < realImages.size()) {
					m_image = realImages.get(aindex);
					m_image.put("tindex", tindex);
					m_image.put("aindex", aindex);
					Bravazo.log("Morgan - looked up album and image in prefetch: " + tindex + " " + aindex);
					((SlideshowGalleryPagerAdapter)((GalleryActivity)m_context).getGallery().getAdapter()).setImage(tindex, m_image);
				}
				else {
					return;
				}
			}
			
			
			if (isCancelled()) {
				return;
			}
			
			boolean thumbnail = "album".equals(m_type);
			if (thumbnail ? !Prefetcher.canPrefetchThumbnail(m_image) : !Prefetcher.canPrefetchGallery(m_image))
				return;

			String albumId = (String) m_album.get("id");
			String imageId = (String) m_image.get("id");
			String imageName = (String) m_image.get("name");
			boolean isGif = imageName != null && imageName.toLowerCase(Locale.US).endsWith(".gif");
			// Only a trailing .jpg is stripped: id "x.jpg" gives base "x" and thumbnail
			// "x-Ti.jpg", while "x.png" keeps its extension and becomes "x.png.jpg" for a non-GIF
			// gallery image.
			String baseId = imageId;
			if (imageId.endsWith(".jpg"))
        		baseId = imageId.substring(0, imageId.lastIndexOf('.'));
			String name = null;
			if (thumbnail)
			{
			    name = baseId + "-Ti.jpg";
			}
			else
			{
				if (isGif)
					name = baseId + ".gif";
				else
					name = baseId + ".jpg";
			}
			
			// Per-album, per-image subfolder, e.g. album "A" and image "I" give ".A/.I/"; with
			// NEW_DIRECTORIES the relative path is empty.
			String filename = "." + albumId + "/." + imageId + "/";

			if (Constants.NEW_DIRECTORIES)
				filename = "";
			File dir = SDKHelper.getPhotoFile(m_context, filename);
			File cachedFile = new File(dir, PhotoUtils.conformFilename(name, m_image.m_data, thumbnail));
			File file = SDKHelper.getExistingPhotoFile(m_context, filename + cachedFile.getName());
			
			// Missing files are fetched with this task passed to getImage; a thumbnail already on
			// disk but not in the memory cache is decoded into it, and a gallery file already on
			// disk needs no work.
			if (!file.exists() && !isCancelled())
			{
				String url = m_image.getURLForType(m_context, m_type);
				if (thumbnail)
					m_bravazo.getImage(m_context, m_context, this, null, albumId, imageId, m_image, url, -1, true);
				else
					m_bravazo.getImage(m_context, m_context, this, null, albumId, imageId, m_image, url, -1, false, false);
			}
	        else if (!isCancelled())
	        {
                ImageCache cache = m_bravazo.getImageCache();
                if (thumbnail && cache.get(file.getAbsolutePath()) == null)
                    cache.decodeFile(file.getAbsolutePath(), this);
	        }
		}
		catch (Throwable t) {
			// Interrupt errors, expected after shutdownNow or a restart, and errors mentioning
			// setdatasourcecallback are swallowed; anything else is logged.
			boolean ignore = SystemUtils.exceptionContains(t, "interrupted");
			if (!ignore)
				ignore = SystemUtils.exceptionContains(t, "setdatasourcecallback");
			if (!ignore)
				Bravazo.log("", t);
		}
		finally {
			VideoPosterRequestContext.exit(requestToken);
		}
	}
	
	public int getPriority() {
		return m_priority;
	}

	@Override
	public boolean isCancelled() {
		// A stale generation counts as cancelled, so tasks still queued or running after a
		// Prefetcher restart or cancelAll stop at their next check.
		return m_cancelled || Thread.currentThread().isInterrupted() || !Prefetcher.isGenerationCurrent(m_type, mGeneration);
	}

	@Override
	public boolean runIfNotCancelled(Runnable runnable) {
		if (m_cancelled || Thread.currentThread().isInterrupted())
			return false;
		// The generation check and the callback run together under Prefetcher's class lock, so no
		// restart can slip in between them.
		return Prefetcher.runIfGenerationCurrent(m_type, mGeneration, runnable);
	}

	@Override
	public boolean cancel(boolean cancel) {
		m_cancelled = cancel;
		return true;
	}

    @Override
    public void execute() {
        run();
    }
}
