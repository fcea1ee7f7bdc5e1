/*
 * Keeps decoded bitmaps in an LRU memory cache whose limit is counted in bytes and sized from the
 * VM heap limit, next to a second LRU map that points album cover keys at cache keys. decodeFile
 * looks up the path first, decodes on a miss and stores the result unless the task was cancelled.
 * Album covers use a generation counter: callers read getAlbumCacheGeneration before loading and
 * pass it to putAlbumBitmap, which refuses the bitmap if clear, trimMemory or clearAlbumBitmaps
 * bumped the counter meanwhile. mCacheLock guards swapping the cache, the aliases and the counter,
 * while get, remove and the size queries read the volatile field without it.
 */
package com.bravazo.gfolio.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.collection.LruCache;

import com.bravazo.gfolio.Application;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.tasks.ICancelTask;

public class ImageCache {
    /**
     * Extra headroom added on top of the base size by clear(false), capped at half of that base.
     */
    private static final int FORMER_ALBUM_CACHE_MAX_SIZE = 16 * 1024 * 1024;
    public static final int MEMORY_CACHE_MAX_SIZE = 48 * 1024 * 1024;
    public static final int TV_MEMORY_CACHE_MAX_SIZE = 32 * 1024 * 1024;
    private static final int MAX_CACHED_BITMAP_DIMENSION = 600;
    private static final int MAX_CACHED_BITMAP_BYTE_SIZE = 2 * 1024 * 1024;
    private static final int MAX_ALBUM_CACHE_ALIASES = 4096;
    private static final int NORMALIZED_ALBUM_BITMAP_DIMENSION = 320;


    private volatile LruCache<String, Bitmap> mMemoryCache;
    private final Object mCacheLock = new Object();
    /**
     * Bounded by entry count, not bytes, since it uses the default sizeOf of 1 per alias; several
     * album keys may point at one cache key.
     */
    private final LruCache<String, String> mAlbumCacheAliases = new LruCache<String, String>(MAX_ALBUM_CACHE_ALIASES);
    /**
     * Bumped by every clear, trimMemory and clearAlbumBitmaps; read and written only under
     * mCacheLock.
     */
    private long mAlbumCacheGeneration;
    public ImageCache() {
        clear();
    }

    //Shrink the cache to 1024 bytes
    public void zero() {
        clear(true);
    }
    public void clear() {
        clear(false);
    }
    public void clear(boolean zero) {
        // Example: a 512 MB heap leaves 384 MB, so the base is min(48 MB, 384 MB) = 48 MB, plus
        // min(16 MB, 24 MB) gives 64 MB. A 96 MB heap goes negative, so it falls back to 12 MB,
        // plus 6 MB gives 18 MB.
        int maxMemory = (int)(Runtime.getRuntime().maxMemory());
        int available = maxMemory - 128 * 1024 * 1024;
        if (available <= 0)
            available = maxMemory / 8;
        int cacheSize = Math.min(MEMORY_CACHE_MAX_SIZE, available);
        if (Application.sInstance != null && Application.sInstance.getApplicationContext() != null) {
            Context context = Application.sInstance.getApplicationContext();
            if (context != null && SDKHelper.isTV(context))
                cacheSize = Math.min(TV_MEMORY_CACHE_MAX_SIZE, cacheSize);
        }
        if (!zero)
            cacheSize += Math.min(FORMER_ALBUM_CACHE_MAX_SIZE, cacheSize / 2);
        else
            cacheSize = 1024;
        Bravazo.log("Creating cache: " + cacheSize + " maxMemory: " + maxMemory);
        LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Counting allocation bytes makes maxSize a byte budget rather than an entry
                // count.
                return getBitmapByteSize(bitmap);
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            }
        };
        // The new cache is built outside the lock and swapped in, and bumping the generation makes
        // album puts begun before this call return null.
        synchronized (mCacheLock) {
            mMemoryCache = memoryCache;
            mAlbumCacheAliases.evictAll();
            mAlbumCacheGeneration++;
        }
    }

    public int getMaxSize() {
        return mMemoryCache.maxSize();
    }

    public static int getBitmapByteSize(Bitmap bitmap) {
        return bitmap.getAllocationByteCount();
    }

    public void put(String key, Bitmap bitmap) {
        if (key == null)
            return;
        synchronized (mCacheLock) {
            putLocked(key, bitmap);
        }
    }

    /**
     * Caller must hold mCacheLock. A null bitmap removes the key, but a bitmap too large to store
     * leaves any older entry under that key in place.
     */
    private void putLocked(String key, Bitmap bitmap) {
        if (bitmap == null) {
            mMemoryCache.remove(key);
            return;
        }
        if (isCacheableSmallBitmap(bitmap))
            mMemoryCache.put(key, bitmap);
    }

    /**
     * Both sides must be strictly under 600 and the allocation at most 2 MB; a 599x599 ARGB_8888
     * bitmap is 1,435,204 bytes and passes, while a 600-pixel side fails.
     */
    private static boolean isCacheableSmallBitmap(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled() &&
                bitmap.getWidth() < MAX_CACHED_BITMAP_DIMENSION &&
                bitmap.getHeight() < MAX_CACHED_BITMAP_DIMENSION &&
                getBitmapByteSize(bitmap) <= MAX_CACHED_BITMAP_BYTE_SIZE;
    }

    /**
     * Returns the bitmap itself when already small enough, null when it cannot be used, or else a
     * new bitmap whose longer side is at most 320.
     */
    private static Bitmap normalizeAlbumBitmap(Bitmap bitmap) {
        if (isCacheableSmallBitmap(bitmap))
            return bitmap;
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0)
            return null;
        try {
            int source = Math.max(bitmap.getWidth(), bitmap.getHeight());
            Bitmap normalized;
            if (source <= NORMALIZED_ALBUM_BITMAP_DIMENSION) {
                normalized = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            } else {
                // Example: 1200x800 gives scale 320/1200 ≈ 0.267, so the result is 320x213.
                float scale = (float)NORMALIZED_ALBUM_BITMAP_DIMENSION / (float)source;
                int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
                int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
                normalized = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }
            // The result is checked again, so a bitmap that still fails the limits is not cached.
            return isCacheableSmallBitmap(normalized) ? normalized : null;
        } catch (OutOfMemoryError e) {
            Bravazo.log("Unable to normalize album cover for memory cache", e);
            return null;
        }
    }



    /**
     * Without a task the bitmap is stored and true returned; otherwise the store runs only through
     * the task and its result is passed back.
     */
    public boolean putIfNotCancelled(final String key, final Bitmap bitmap, final ICancelTask task) {
        if (task == null) {
            put(key, bitmap);
            return true;
        }
        return task.runIfNotCancelled(() -> put(key, bitmap));
    }

    public Bitmap get(String key) {
        return mMemoryCache.get(key);
    }

    public void remove(String key) {
        mMemoryCache.remove(key);
    }

    public void trimMemory() {
        synchronized (mCacheLock) {
            mMemoryCache.evictAll();
            mAlbumCacheAliases.evictAll();
            mAlbumCacheGeneration++;
        }
    }

    /**
     * Resolves the album key to a cache key, then to the bitmap. A dangling alias (evicted entry)
     * or a recycled bitmap is removed so later lookups miss at once.
     */
    public Bitmap getAlbumBitmap(String albumCoverKey) {
        if (albumCoverKey == null)
            return null;
        synchronized (mCacheLock) {
            String cacheKey = mAlbumCacheAliases.get(albumCoverKey);
            if (cacheKey == null)
                return null;
            Bitmap bitmap = mMemoryCache.get(cacheKey);
            if (bitmap == null || bitmap.isRecycled()) {
                mAlbumCacheAliases.remove(albumCoverKey);
                if (bitmap != null)
                    mMemoryCache.remove(cacheKey);
                return null;
            }
            return bitmap;
        }
    }

    /**
     * Returns the bitmap the caller should use: a cached one already held under cacheKey, or a
     * normalized copy just stored. Null means the generation is stale or the bitmap could not be
     * normalized.
     */
    public Bitmap putAlbumBitmap(String albumCoverKey, String cacheKey, Bitmap bitmap, long generation) {
        if (albumCoverKey == null || cacheKey == null || bitmap == null || bitmap.isRecycled())
            return null;
        synchronized (mCacheLock) {
            if (generation != mAlbumCacheGeneration)
                return null;
            Bitmap existing = mMemoryCache.get(cacheKey);
            // Reusing the existing entry lets several album keys share one cached bitmap without
            // decoding or scaling again.
            if (existing != null && !existing.isRecycled() && isCacheableSmallBitmap(existing)) {
                mAlbumCacheAliases.put(albumCoverKey, cacheKey);
                return existing;
            }
            // A recycled or oversized entry is removed before the replacement is stored.
            if (existing != null)
                mMemoryCache.remove(cacheKey);

            Bitmap normalized = normalizeAlbumBitmap(bitmap);
            if (normalized == null) {
                mAlbumCacheAliases.remove(albumCoverKey);
                return null;
            }

            mMemoryCache.put(cacheKey, normalized);
            mAlbumCacheAliases.put(albumCoverKey, cacheKey);
            return normalized;
        }
    }

    /**
     * Only the alias goes; the bitmap stays under its cache key until evicted.
     */
    public void removeAlbumBitmap(String albumCoverKey) {
        if (albumCoverKey == null)
            return;
        synchronized (mCacheLock) {
            mAlbumCacheAliases.remove(albumCoverKey);
        }
    }

    public long getAlbumCacheGeneration() {
        synchronized (mCacheLock) {
            return mAlbumCacheGeneration;
        }
    }

    public boolean isAlbumCacheGenerationCurrent(long generation) {
        synchronized (mCacheLock) {
            return generation == mAlbumCacheGeneration;
        }
    }

    /**
     * Cached bitmaps stay in place; only aliases are dropped, and the generation bump refuses
     * album puts already under way.
     */
    public void clearAlbumBitmaps() {
        synchronized (mCacheLock) {
            mAlbumCacheAliases.evictAll();
            mAlbumCacheGeneration++;
        }
    }

    /**
     * The eviction count belongs to the current cache instance, so once anything has been evicted
     * (evictAll in trimMemory included) this stays false until clear installs a new cache.
     */
    public boolean hasRoomForPrefetch() {
        return mMemoryCache.evictionCount() == 0;
    }

    /**
     * Reflects the cache instance, so it usually changes whenever clear or zero replaces it.
     */
    public int getCacheId() {
        return mMemoryCache.hashCode();
    }



    public Bitmap decodeFile(String pathName) {
        return decodeFile(pathName, null, null);
    }

    public Bitmap decodeFile(String pathName, ICancelTask task) {
        return decodeFile(pathName, null, task);
    }

    public Bitmap decodeFile(String pathName, BitmapFactory.Options options) {
        return decodeFile(pathName, options, null);
    }

    /**
     * The path is the cache key. A hit returns at once and leaves options untouched; on a miss the
     * decoded bitmap is returned even when it is too large to cache or the task was cancelled, and
     * a failed decode (null) removes the key.
     */
    public Bitmap decodeFile(String pathName, BitmapFactory.Options options, ICancelTask task) {
        Bitmap bitmap = get(pathName);
        if (bitmap != null)
            return bitmap;
        if (options == null)
            options = new BitmapFactory.Options();
        if (options.inSampleSize < 1)
            options.inSampleSize = 1;

        options.inJustDecodeBounds = false;
        options.inMutable = true;

        bitmap = BitmapFactory.decodeFile(pathName, options);
        putIfNotCancelled(pathName, bitmap, task);
        return bitmap;
    }

    private void addInBitmapOptions(BitmapFactory.Options options) {
        // inBitmap only works with mutable bitmaps so force the decoder to
        // return mutable bitmaps.
        options.inMutable = true;
        // Try and find a bitmap to use for inBitmap
        Bitmap inBitmap = getBitmapFromReusableSet(options);
        if (inBitmap != null)
            options.inBitmap = inBitmap;
    }

    private static boolean canUseForInBitmap(
            Bitmap candidate, BitmapFactory.Options targetOptions) {
        int width = targetOptions.outWidth / targetOptions.inSampleSize;
        int height = targetOptions.outHeight / targetOptions.inSampleSize;
        int byteCount = width * height * getBytesPerPixel(candidate.getConfig());
        return byteCount <= candidate.getAllocationByteCount();
    }


    private static int getBytesPerPixel(Bitmap.Config config) {
        if (config == Bitmap.Config.ARGB_8888) {
            return 4;
        } else if (config == Bitmap.Config.RGB_565) {
            return 2;
        } else if (config == Bitmap.Config.ARGB_4444) {
            return 2;
        } else if (config == Bitmap.Config.ALPHA_8) {
            return 1;
        }
        return 1;
    }

    private Bitmap getBitmapFromReusableSet(
            BitmapFactory.Options options) {
        return null;
    }

}
