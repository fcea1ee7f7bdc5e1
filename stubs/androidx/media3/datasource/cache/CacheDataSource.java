/*
 * Stands in for androidx.media3.datasource.cache.CacheDataSource of AndroidX Media3, which no
 * registry serves here. Reads a resource from the cache where spans of it are cached and from the
 * upstream source elsewhere, writing what comes from upstream into the cache through the sink.
 */
package androidx.media3.datasource.cache;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSink;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.io.InterruptedIOException;

public final class CacheDataSource implements DataSource
{
	/** Wait for a key locked by another reader instead of reading past the cache. */
	public static final int FLAG_BLOCK_ON_CACHE = 1;
	/** After an error reading the cache, read the rest of the request from upstream. */
	public static final int FLAG_IGNORE_CACHE_ON_ERROR = 1 << 1;

	public interface EventListener
	{
		void onCachedBytesRead(long cacheSizeBytes, long cachedBytesRead);
	}

	private final Cache cache;
	private final DataSource upstreamDataSource;
	private final DataSource cacheReadDataSource;
	private final DataSink cacheWriteDataSink;
	private final EventListener eventListener;
	private final boolean blockOnCache;
	private final boolean ignoreCacheOnError;

	private DataSpec requestDataSpec;
	private String key;
	private long readPosition;
	private long bytesRemaining;
	private boolean currentRequestIgnoresCache;

	private DataSource currentDataSource;
	private boolean currentSegmentUnbounded;
	private boolean writingToCache;
	private CacheSpan currentHoleSpan;
	private long totalCachedBytesRead;

	public CacheDataSource(Cache cache, DataSource upstreamDataSource, DataSource cacheReadDataSource,
		DataSink cacheWriteDataSink, int flags, EventListener eventListener)
	{
		this.cache = cache;
		this.upstreamDataSource = upstreamDataSource;
		this.cacheReadDataSource = cacheReadDataSource;
		this.cacheWriteDataSink = cacheWriteDataSink;
		this.eventListener = eventListener;
		this.blockOnCache = (flags & FLAG_BLOCK_ON_CACHE) != 0;
		this.ignoreCacheOnError = (flags & FLAG_IGNORE_CACHE_ON_ERROR) != 0;
	}

	@Override
	public void addTransferListener(TransferListener transferListener)
	{
		cacheReadDataSource.addTransferListener(transferListener);
		upstreamDataSource.addTransferListener(transferListener);
	}

	@Override
	public long open(DataSpec dataSpec) throws IOException
	{
		requestDataSpec = dataSpec;
		key = dataSpec.key != null ? dataSpec.key : dataSpec.uri.toString();
		readPosition = dataSpec.position;
		currentRequestIgnoresCache = false;
		long contentLength = cache.getContentLength(key);
		if (dataSpec.length != C.LENGTH_UNSET)
			bytesRemaining = dataSpec.length;
		else if (contentLength != C.LENGTH_UNSET)
		{
			bytesRemaining = contentLength - dataSpec.position;
			if (bytesRemaining < 0)
				throw new IOException("position " + dataSpec.position + " past the end " + contentLength);
		}
		else
			bytesRemaining = C.LENGTH_UNSET;
		if (bytesRemaining != 0)
			openNextSource();
		return bytesRemaining;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException
	{
		if (length == 0)
			return 0;
		if (bytesRemaining == 0)
			return C.RESULT_END_OF_INPUT;
		int read;
		try
		{
			read = currentDataSource.read(buffer, offset, length);
		}
		catch (IOException e)
		{
			if (currentDataSource != cacheReadDataSource || !ignoreCacheOnError)
				throw e;
			// The cache failed: the rest of the request comes from upstream.
			currentRequestIgnoresCache = true;
			closeCurrentSource();
			openNextSource();
			return read(buffer, offset, length);
		}
		if (read != C.RESULT_END_OF_INPUT)
		{
			if (currentDataSource == cacheReadDataSource)
			{
				totalCachedBytesRead += read;
			}
			else if (writingToCache)
				writeToCache(buffer, offset, read);
			readPosition += read;
			if (bytesRemaining != C.LENGTH_UNSET)
				bytesRemaining -= read;
			return read;
		}
		boolean resourceEnded = currentDataSource == upstreamDataSource && currentSegmentUnbounded;
		closeCurrentSource();
		if (resourceEnded)
		{
			// Upstream read to its end: now the full length is known.
			bytesRemaining = 0;
			if (!currentRequestIgnoresCache)
				cache.setContentLength(key, readPosition);
			return C.RESULT_END_OF_INPUT;
		}
		if (bytesRemaining > 0 || bytesRemaining == C.LENGTH_UNSET)
		{
			openNextSource();
			return read(buffer, offset, length);
		}
		return C.RESULT_END_OF_INPUT;
	}

	@Override
	public Uri getUri()
	{
		return requestDataSpec == null ? null : requestDataSpec.uri;
	}

	@Override
	public void close() throws IOException
	{
		requestDataSpec = null;
		if (eventListener != null && totalCachedBytesRead > 0)
		{
			eventListener.onCachedBytesRead(cache.getCacheSpace(), totalCachedBytesRead);
			totalCachedBytesRead = 0;
		}
		closeCurrentSource();
	}

	/**
	 * Opens the source for the bytes at readPosition: the cached span that holds them, or upstream
	 * up to the next cached span, writing into the cache while this reader holds the key's lock.
	 */
	private void openNextSource() throws IOException
	{
		CacheSpan span = null;
		if (!currentRequestIgnoresCache)
		{
			if (blockOnCache)
			{
				try
				{
					span = cache.startReadWrite(key, readPosition, bytesRemaining);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					throw new InterruptedIOException();
				}
			}
			else
				span = cache.startReadWriteNonBlocking(key, readPosition, bytesRemaining);
		}

		DataSource nextSource;
		DataSpec nextDataSpec;
		if (span != null && span.isCached)
		{
			long filePosition = readPosition - span.position;
			long length = span.length - filePosition;
			if (bytesRemaining != C.LENGTH_UNSET)
				length = Math.min(length, bytesRemaining);
			nextDataSpec = new DataSpec(Uri.fromFile(span.file), filePosition, length);
			nextSource = cacheReadDataSource;
		}
		else
		{
			long length;
			if (span == null || span.isOpenEnded())
				length = bytesRemaining;
			else
				length = bytesRemaining == C.LENGTH_UNSET ? span.length : Math.min(span.length, bytesRemaining);
			nextDataSpec = requestDataSpec.buildUpon().setPosition(readPosition).setLength(length).build();
			nextSource = upstreamDataSource;
			currentHoleSpan = span;
		}

		currentDataSource = nextSource;
		currentSegmentUnbounded = nextDataSpec.length == C.LENGTH_UNSET;
		long resolvedLength = nextSource.open(nextDataSpec);

		if (nextSource == upstreamDataSource)
		{
			if (currentSegmentUnbounded && resolvedLength != C.LENGTH_UNSET)
			{
				// Upstream told the length up to the end of the resource.
				currentSegmentUnbounded = false;
				bytesRemaining = resolvedLength;
				if (!currentRequestIgnoresCache)
					cache.setContentLength(key, readPosition + resolvedLength);
			}
			if (currentHoleSpan != null && cacheWriteDataSink != null)
			{
				try
				{
					cacheWriteDataSink.open(new DataSpec.Builder().setUri(requestDataSpec.uri).setKey(key)
						.setPosition(readPosition).setLength(currentSegmentUnbounded ? C.LENGTH_UNSET : bytesRemainingIn(nextDataSpec, resolvedLength)).build());
					writingToCache = true;
				}
				catch (IOException e)
				{
					if (!ignoreCacheOnError)
						throw e;
				}
			}
		}
	}

	private static long bytesRemainingIn(DataSpec dataSpec, long resolvedLength)
	{
		return dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : resolvedLength;
	}

	private void writeToCache(byte[] buffer, int offset, int length) throws IOException
	{
		try
		{
			cacheWriteDataSink.write(buffer, offset, length);
		}
		catch (IOException e)
		{
			if (!ignoreCacheOnError)
				throw e;
			// Caching stops for this segment; reading goes on.
			writingToCache = false;
			closeSinkQuietly();
		}
	}

	private void closeSinkQuietly()
	{
		try
		{
			cacheWriteDataSink.close();
		}
		catch (IOException e)
		{
			// Nothing more to keep from this segment.
		}
	}

	private void closeCurrentSource() throws IOException
	{
		if (currentDataSource == null)
			return;
		try
		{
			currentDataSource.close();
		}
		finally
		{
			currentDataSource = null;
			if (writingToCache)
			{
				writingToCache = false;
				if (ignoreCacheOnError)
					closeSinkQuietly();
				else
					cacheWriteDataSink.close();
			}
			if (currentHoleSpan != null)
			{
				cache.releaseHoleSpan(currentHoleSpan);
				currentHoleSpan = null;
			}
		}
	}
}
