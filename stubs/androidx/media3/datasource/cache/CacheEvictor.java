/*
 * Stands in for androidx.media3.datasource.cache.CacheEvictor of AndroidX Media3, which no
 * registry serves here. Decides which spans leave the cache; only its type is used (SimpleCache).
 */
package androidx.media3.datasource.cache;

public interface CacheEvictor
{
}
