/*
 * Stands in for androidx.media3.datasource.DataSink of AndroidX Media3, which no registry serves
 * here. Receives the bytes of a transfer; only its type is used (CacheDataSource).
 */
package androidx.media3.datasource;

public interface DataSink
{
}
