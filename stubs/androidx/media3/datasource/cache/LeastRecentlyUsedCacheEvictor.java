/*
 * Stands in for androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor of AndroidX
 * Media3, which no registry serves here. Keeps the cache under a byte limit by removing the spans
 * read least recently.
 */
package androidx.media3.datasource.cache;

import java.util.Comparator;
import java.util.TreeSet;

public final class LeastRecentlyUsedCacheEvictor implements CacheEvictor
{
	private final long maxBytes;
	private final TreeSet<CacheSpan> leastRecentlyUsed = new TreeSet<CacheSpan>(new Comparator<CacheSpan>()
	{
		@Override
		public int compare(CacheSpan a, CacheSpan b)
		{
			if (a.lastTouchTimestamp != b.lastTouchTimestamp)
				return Long.compare(a.lastTouchTimestamp, b.lastTouchTimestamp);
			return a.compareTo(b);
		}
	});
	private long currentSize;

	public LeastRecentlyUsedCacheEvictor(long maxBytes)
	{
		this.maxBytes = maxBytes;
	}

	@Override
	public void onStartFile(Cache cache, String key, long position, long length)
	{
		if (length > 0)
			evictCache(cache, length);
	}

	@Override
	public void onSpanAdded(Cache cache, CacheSpan span)
	{
		leastRecentlyUsed.add(span);
		currentSize += span.length;
		evictCache(cache, 0);
	}

	@Override
	public void onSpanRemoved(Cache cache, CacheSpan span)
	{
		if (leastRecentlyUsed.remove(span))
			currentSize -= span.length;
	}

	@Override
	public void onSpanTouched(Cache cache, CacheSpan oldSpan, CacheSpan newSpan)
	{
		onSpanRemoved(cache, oldSpan);
		onSpanAdded(cache, newSpan);
	}

	private void evictCache(Cache cache, long requiredSpace)
	{
		while (currentSize + requiredSpace > maxBytes && !leastRecentlyUsed.isEmpty())
			cache.removeSpan(leastRecentlyUsed.first());
	}
}
