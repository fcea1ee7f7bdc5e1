/*
 * Stands in for androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor of AndroidX Media3,
 * which no registry serves here. Would keep the cache under a byte limit by removing the spans read
 * least recently; no player runs here (see com.bravazo.sharedlibrary.ExoUtils), so nothing is read
 * through the cache.
 */
package androidx.media3.datasource.cache;

public final class LeastRecentlyUsedCacheEvictor implements CacheEvictor
{
	public LeastRecentlyUsedCacheEvictor(long maxBytes)
	{
	}
}
