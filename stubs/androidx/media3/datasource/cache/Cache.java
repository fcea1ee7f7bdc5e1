/*
 * Stands in for androidx.media3.datasource.cache.Cache of AndroidX Media3, which no registry
 * serves here. A disk cache of resources, each stored as spans (cached byte ranges) under a key;
 * a writer locks a key while it fills a hole. Only what the cache data source, sink and evictor
 * here use.
 */
package androidx.media3.datasource.cache;

import java.io.File;

public interface Cache
{
	/**
	 * The cached span that contains position, or a hole span (locked for this caller) from
	 * position to the next cached span. Waits while another caller holds the key's lock.
	 */
	CacheSpan startReadWrite(String key, long position, long length) throws InterruptedException;

	/** Like startReadWrite, but returns null instead of waiting while the key is locked. */
	CacheSpan startReadWriteNonBlocking(String key, long position, long length);

	/** Releases the lock taken by a hole span. */
	void releaseHoleSpan(CacheSpan holeSpan);

	/** A new file to write the data at position into; commitFile adds it to the cache. */
	File startFile(String key, long position, long length);

	void commitFile(File file, long length);

	void removeSpan(CacheSpan span);

	/** The length of the whole resource when known, otherwise C.LENGTH_UNSET. */
	long getContentLength(String key);

	void setContentLength(String key, long length);

	long getCacheSpace();
}
