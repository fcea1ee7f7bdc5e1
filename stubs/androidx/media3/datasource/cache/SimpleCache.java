/*
 * Stands in for androidx.media3.datasource.cache.SimpleCache of AndroidX Media3, which no registry
 * serves here. A Cache kept in one directory, which it creates; no player runs here (see
 * com.bravazo.sharedlibrary.ExoUtils), so nothing is read through the cache.
 */
package androidx.media3.datasource.cache;

import java.io.File;

public final class SimpleCache implements Cache
{
	public SimpleCache(File cacheDir, CacheEvictor evictor)
	{
		cacheDir.mkdirs();
	}
}
