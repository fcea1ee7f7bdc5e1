/*
 * Stands in for androidx.media3.datasource.cache.CacheEvictor of AndroidX Media3, which no
 * registry serves here. Decides which spans leave the cache; told of every span change.
 */
package androidx.media3.datasource.cache;

public interface CacheEvictor
{
	/** Called before a file of the given length is written, to make room for it. */
	void onStartFile(Cache cache, String key, long position, long length);

	void onSpanAdded(Cache cache, CacheSpan span);

	void onSpanRemoved(Cache cache, CacheSpan span);

	/** Called when a cached span is read: oldSpan is replaced by newSpan, newly touched. */
	void onSpanTouched(Cache cache, CacheSpan oldSpan, CacheSpan newSpan);
}
