/*
 * Stands in for androidx.media3.datasource.cache.CacheSpan of AndroidX Media3, which no registry
 * serves here. One byte range of a cached resource: cached (backed by a file) or a hole.
 */
package androidx.media3.datasource.cache;

import androidx.media3.common.C;

import java.io.File;

public class CacheSpan implements Comparable<CacheSpan>
{
	public final String key;
	public final long position;
	/** The length, or C.LENGTH_UNSET for a hole that runs to the end of the resource. */
	public final long length;
	public final boolean isCached;
	/** The file holding the bytes; null for a hole. */
	public final File file;
	public final long lastTouchTimestamp;

	public CacheSpan(String key, long position, long length, long lastTouchTimestamp, File file)
	{
		this.key = key;
		this.position = position;
		this.length = length;
		this.file = file;
		this.isCached = file != null;
		this.lastTouchTimestamp = lastTouchTimestamp;
	}

	public boolean isOpenEnded()
	{
		return length == C.LENGTH_UNSET;
	}

	/** Orders by key, then position. */
	@Override
	public int compareTo(CacheSpan another)
	{
		if (!key.equals(another.key))
			return key.compareTo(another.key);
		return Long.compare(position, another.position);
	}
}
