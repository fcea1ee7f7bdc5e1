/*
 * Builds media data sources that read through one on-disk cache in the "media" folder of the app
 * cache directory. Uncached data comes from the given HTTP factory, and least recently used
 * content is evicted first.
 */
package com.bravazo.gfolio;

import android.content.Context;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.cache.CacheDataSink;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import java.io.File;

public class CacheDataSourceFactory implements DataSource.Factory {
	private static SimpleCache _simpleCache = null;
	/**
	 * 0x104 × 0x100000 = 260 MiB (272,629,760 bytes) of total cache before eviction starts.
	 */
	private static long maxCacheSize = 0x104*0x100000;
	/**
	 * 0x80 × 0x100000 = 128 MiB (134,217,728 bytes), the most CacheDataSink writes to one cache
	 * file before starting another.
	 */
	private static long maxFileSize = 0x80*0x100000;

	private final HttpDataSource.BaseFactory _baseFactory;

	public CacheDataSourceFactory(Context context, HttpDataSource.BaseFactory baseFactory)
	{
		this._baseFactory = baseFactory;
		// one shared cache for all factories
		if (_simpleCache == null)
		{
			_simpleCache = new SimpleCache(new File(context.getCacheDir(), "media"), new LeastRecentlyUsedCacheEvictor(maxCacheSize));

		}
	}

	@Override
	public DataSource createDataSource() {
		// FLAG_BLOCK_ON_CACHE waits while another reader holds the same cached range.
		// FLAG_IGNORE_CACHE_ON_ERROR switches to the upstream source after a cache read error.
		return new CacheDataSource(
			_simpleCache,
			_baseFactory.createDataSource(),
			new FileDataSource(),
			new CacheDataSink(_simpleCache, maxFileSize),
			CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR | CacheDataSource.FLAG_BLOCK_ON_CACHE,
			null);
	}
}
