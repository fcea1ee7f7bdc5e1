/*
 * Stands in for androidx.media3.datasource.cache.Cache of AndroidX Media3, which no registry serves
 * here. A disk cache of resources; only its type is used (CacheDataSource, CacheDataSink): no
 * player runs here (see com.bravazo.sharedlibrary.ExoUtils), so nothing is read through the cache.
 */
package androidx.media3.datasource.cache;

public interface Cache
{
}
