/*
 * Stands in for androidx.media3.datasource.cache.CacheDataSink of AndroidX Media3, which no
 * registry serves here. Would write what comes from upstream into the cache, in files of at most
 * fragmentSize bytes; no player runs here (see com.bravazo.sharedlibrary.ExoUtils), so nothing is
 * read through the cache.
 */
package androidx.media3.datasource.cache;

import androidx.media3.datasource.DataSink;

public final class CacheDataSink implements DataSink
{
	public CacheDataSink(Cache cache, long fragmentSize)
	{
	}
}
