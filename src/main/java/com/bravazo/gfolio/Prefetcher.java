/*
 * Runs two background prefetch queues, one for album thumbnails and one for full gallery images,
 * each a priority thread pool paired with a generation counter. enqueueImages restarts the
 * matching queue, which bumps its generation, and submits one PrefetchRunnable per allowed image,
 * using the image's list index as its priority. Tasks compare their stored generation with the
 * current one under this class's lock, so each restart or cancelAll retires all earlier tasks
 * without tracking them one by one.
 */
package com.bravazo.gfolio;

import android.app.Activity;
import android.content.Context;

import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.LoadLocalBitmap;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SharedConstants;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Prefetcher {
    /**
     * Memory budget for local thumbnails on TV, counted as 4 bytes per pixel of a square
     * thumbnail; see getThumbnailPrefetchCount.
     */
    private static final long LOCAL_TV_THUMBNAIL_BUDGET_BYTES = 4L * 1024 * 1024;
    private static final long MIN_LOCAL_TV_THUMBNAILS = 4;
    private static PrefetchPoolThumbnails THUMBNAIL_EXECUTOR = new PrefetchPoolThumbnails(PrefetchPoolThumbnails.MAX_POOL_SIZE);
    /**
     * The generation counters are read and written only inside synchronized static methods, which
     * share the class lock.
     */
    private static long THUMBNAIL_GENERATION = 0;
    private static PrefetchPoolGallery GALLERY_EXECUTOR = new PrefetchPoolGallery(PrefetchPoolGallery.MAX_POOL_SIZE);
    private static long GALLERY_GENERATION = 0;

    public static void enqueueThumbnails(Activity context, Bravazo bravazo, SnapAlbum album, List<SnapImage> images) {
        enqueueImages(context, bravazo, album, images, "album");
    }

    public static void enqueueGallery(Activity context, Bravazo bravazo, SnapAlbum album, List<SnapImage> images) {
        enqueueImages(context, bravazo, album, images, "image");
    }

    public static boolean shouldPrefetchThumbnails(SnapAlbum album) {
        // Thumbnails prefetch for local and DLNA albums regardless of remote config, otherwise
        // only when the remote flag prefetch_thumbnails is set.
        return album != null && (PhotoUtils.isLocalType(album.m_data) || PhotoUtils.isDLNA(album.m_data) || RemoteConfig.bool("prefetch_thumbnails"));
    }

    public static boolean shouldPrefetchGallery(SnapAlbum album) {
        if (album == null || PhotoUtils.isDLNA(album.m_data))
            return false;
        return PhotoUtils.isLocalType(album.m_data) || RemoteConfig.bool("prefetch_gallery");
    }

    static boolean canPrefetchThumbnail(SnapImage image) {
        if (image == null)
            return false;
        // Order matters: local album entries are rejected before the general local acceptance,
        // DLNA needs a non-blank thumbnail URL, network sources are refused, and the rest depend
        // on whether this build is gFolio.
        if (isUndownloadableLocalAlbum(image))
            return false;
        if (PhotoUtils.isLocalType(image.m_data))
            return true;
        if (PhotoUtils.isDLNA(image.m_data))
            return hasThumbnailResource(image);
        if (PhotoUtils.isNetwork(image.m_data))
            return false;
        return !SharedConstants.isGFolio();
    }

    static boolean canPrefetchGallery(SnapImage image) {
        return image != null && !PhotoUtils.isDLNA(image.m_data);
    }

    private static boolean hasThumbnailResource(SnapImage image) {
        Object value = image.get(PhotoUtils.getPROP_THUMBNAIL_URL());
        return value instanceof String && !((String)value).trim().isEmpty();
    }

    private static boolean isUndownloadableLocalAlbum(SnapImage image) {
        if (!PhotoUtils.isLocalType(image.m_data))
            return false;
        Object id = image.get("id");
        return image.isAlbum()
                || Boolean.TRUE.equals(image.get(PhotoUtils.getPROP_IS_ALBUM()))
                || (id instanceof String && ((String)id).startsWith("local2.album"));
    }

    /**
     * Caps the request only for local albums on TV: a 256-pixel thumbnail takes 262,144 bytes, so
     * 4 MiB allows 16; at 1024 pixels the budget allows 1, but the floor raises it to 4. Negative
     * requests become 0, and a size of 0 makes the divisor 1 instead of dividing by zero.
     */
    static long getThumbnailPrefetchCount(Context context, SnapAlbum album, long requested) {
        long result = Math.max(0, requested);
        if (context == null || album == null || !SDKHelper.isTV(context) || !PhotoUtils.isLocalType(album.m_data))
            return result;

        long size = LoadLocalBitmap.getThumbnailSize(context);
        long bytesPerThumbnail = Math.max(1, size * size * 4);
        long budgetCount = Math.max(MIN_LOCAL_TV_THUMBNAILS, LOCAL_TV_THUMBNAIL_BUDGET_BYTES / bytesPerThumbnail);
        return Math.min(result, budgetCount);
    }

    private static void enqueueImages(Activity context, Bravazo bravazo, SnapAlbum album, List<SnapImage> candidates, String type) {
        int i = 0;
		try {
				// Prefetch runs only on Wi-Fi or for local albums; otherwise nothing is restarted
				// and earlier tasks keep their generation.
				if (SDKHelper.isWIFI(context) || PhotoUtils.isLocal(album.m_data))
				{
					// Restarting first gives a fresh generation, which also retires the tasks from
					// any previous enqueue.
					long generation = type.equals("album") ? restartThumbnails(context) : restartGallery(context);
					for (SnapImage candidate: candidates) {
						if (type.equals("album")) {
							if (canPrefetchThumbnail(candidate))
								THUMBNAIL_EXECUTOR.submit(new PrefetchRunnable(context, bravazo, album, candidate, type, i, generation));
						} else {
							if (canPrefetchGallery(candidate))
							GALLERY_EXECUTOR.submit(new PrefetchRunnable(context, bravazo, album, candidate, type, i, generation));
						}
						// i advances for skipped candidates too, so the priority equals the
						// position in the original list and earlier images run first.
						++i;
					}
				}
        }
        catch (Throwable t) {
            Bravazo.log("", t);
        }
    }

    /**
     * Bumps the generation, then either recreates a shut-down pool or clears its pending queue and
     * resizes it to 2 threads on TV or 8 elsewhere; running tasks continue until their next
     * cancellation check.
     */
    public static synchronized long restartThumbnails(Context context) {
        THUMBNAIL_GENERATION = THUMBNAIL_GENERATION + 1;
        int maxPoolSize = context != null && SDKHelper.isTV(context) ? PrefetchPoolThumbnails.TV_POOL_SIZE : PrefetchPoolThumbnails.MAX_POOL_SIZE;
        if (THUMBNAIL_EXECUTOR.isShutdown())
            THUMBNAIL_EXECUTOR = new PrefetchPoolThumbnails(maxPoolSize);
        else {
            THUMBNAIL_EXECUTOR.getQueue().clear();
            // ThreadPoolExecutor rejects a core size above the maximum and a maximum below the
            // core, so growing raises the maximum first and shrinking lowers the core first.
            if (maxPoolSize > THUMBNAIL_EXECUTOR.getMaximumPoolSize()) {
                THUMBNAIL_EXECUTOR.setMaximumPoolSize(maxPoolSize);
                THUMBNAIL_EXECUTOR.setCorePoolSize(maxPoolSize);
            }
            else {
                THUMBNAIL_EXECUTOR.setCorePoolSize(maxPoolSize);
                THUMBNAIL_EXECUTOR.setMaximumPoolSize(maxPoolSize);
            }
        }
        return THUMBNAIL_GENERATION;
    }

    public static synchronized long restartGallery(Context context) {
        GALLERY_GENERATION = GALLERY_GENERATION + 1;
        // Unlike the thumbnail pool, the gallery pool is shut down at once, interrupting its
        // running task, and replaced with a new single-thread pool.
        GALLERY_EXECUTOR.shutdownNow();

        GALLERY_EXECUTOR = new PrefetchPoolGallery(PrefetchPoolGallery.MAX_POOL_SIZE);
        return GALLERY_GENERATION;
    }

    static synchronized boolean isGenerationCurrent(String type, long generation) {
        if ("album".equals(type))
            return generation == THUMBNAIL_GENERATION;
        return generation == GALLERY_GENERATION;
    }

    /**
     * Holding the class lock while the callback runs keeps restarts and cancelAll from changing
     * the generation midway.
     */
    static synchronized boolean runIfGenerationCurrent(String type, long generation, Runnable runnable) {
        if (!isGenerationCurrent(type, generation))
            return false;
        runnable.run();
        return true;
    }

    /**
     * Retires every queued and running task by bumping both generations; the thumbnail pool keeps
     * its threads, while the gallery pool stays shut down until the next restartGallery replaces
     * it.
     */
    public static synchronized void cancelAll() {
        THUMBNAIL_GENERATION = THUMBNAIL_GENERATION + 1;
        GALLERY_GENERATION = GALLERY_GENERATION + 1;
        THUMBNAIL_EXECUTOR.getQueue().clear();
        GALLERY_EXECUTOR.shutdownNow();
    }

    private static class PrefetchRunnableFuture<T> extends FutureTask<T> implements Comparable<PrefetchRunnableFuture<T>>
    {
       private final long m_priority;

       public PrefetchRunnableFuture(Runnable runnable, T result) {
           super(runnable, result);
           // Only PrefetchRunnable instances may be submitted, since the priority is read through
           // this cast.
           this.m_priority = ((PrefetchRunnable)runnable).getPriority();
       }

        @Override
        public int compareTo(PrefetchRunnableFuture<T> other) {
            // Lower priority values sort first, and PriorityBlockingQueue hands out the smallest
            // element first, so index 0 runs before index 5; the sign comes from the long
            // difference rather than from casting it to int.
            long diff = m_priority - other.m_priority;
            if (diff != 0)
            {
                return diff > 0 ? 1 : -1;
            }
            return 0;
        }

    }

    public static class PrefetchPoolThumbnails extends ThreadPoolExecutor implements AutoCloseable {
        private static final int MAX_POOL_SIZE = 8;
        private static final int TV_POOL_SIZE = 2;
        public PrefetchPoolThumbnails(int maxPoolSize) {
            // Core and maximum sizes are equal, which gives a fixed thread count, and each thread
            // starts at minimum priority.
            super(maxPoolSize, maxPoolSize, 1, TimeUnit.MINUTES, new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = Executors.defaultThreadFactory().newThread(r);
                    t.setPriority(Thread.MIN_PRIORITY);
                    return t;
                }
            });
        }
        @Override
        protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T result) {
            return new PrefetchRunnableFuture<T>(runnable, result);
        }

        @Override
        public void close() {
            PrefetchPoolCloser.close(this);
        }
    }

    public static class PrefetchPoolGallery extends ThreadPoolExecutor implements AutoCloseable {
        private static final int MAX_POOL_SIZE = 1;
        public PrefetchPoolGallery(int maxPoolSize) {
            super(maxPoolSize, maxPoolSize, 1, TimeUnit.MINUTES, new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = Executors.defaultThreadFactory().newThread(r);
                    t.setPriority(Thread.MIN_PRIORITY);
                    return t;
                }
            });
        }
        @Override
        protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T result) {
            return new PrefetchRunnableFuture<T>(runnable, result);
        }

        @Override
        public void close() {
            PrefetchPoolCloser.close(this);
        }
    }
}
