/*
 * Stands in for androidx.media3.datasource.FileDataSource of AndroidX Media3, which no registry
 * serves here. A source over a local file; no player runs here (see
 * com.bravazo.sharedlibrary.ExoUtils), so no data source is ever opened or read.
 */
package androidx.media3.datasource;

public final class FileDataSource extends BaseDataSource
{
}
