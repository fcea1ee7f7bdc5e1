/*
 * Stands in for androidx.media3.datasource.cache.CacheDataSource of AndroidX Media3, which no
 * registry serves here. Would read a resource from the cache where it is cached and from upstream
 * elsewhere; no player runs here (see com.bravazo.sharedlibrary.ExoUtils), so nothing is read
 * through the cache.
 */
package androidx.media3.datasource.cache;

import androidx.media3.datasource.DataSink;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.TransferListener;

public final class CacheDataSource implements DataSource
{
	/** Wait for a key locked by another reader instead of reading past the cache. */
	public static final int FLAG_BLOCK_ON_CACHE = 1;
	/** After an error reading the cache, read the rest of the request from upstream. */
	public static final int FLAG_IGNORE_CACHE_ON_ERROR = 1 << 1;

	/** Told how many bytes were read from the cache; only its type is used (the constructor). */
	public interface EventListener
	{
	}

	private final DataSource upstreamDataSource;
	private final DataSource cacheReadDataSource;

	public CacheDataSource(Cache cache, DataSource upstreamDataSource, DataSource cacheReadDataSource,
		DataSink cacheWriteDataSink, int flags, EventListener eventListener)
	{
		this.upstreamDataSource = upstreamDataSource;
		this.cacheReadDataSource = cacheReadDataSource;
	}

	@Override
	public void addTransferListener(TransferListener transferListener)
	{
		cacheReadDataSource.addTransferListener(transferListener);
		upstreamDataSource.addTransferListener(transferListener);
	}
}
