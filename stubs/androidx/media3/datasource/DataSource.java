/*
 * Stands in for androidx.media3.datasource.DataSource of AndroidX Media3, which no registry serves
 * here. A source of bytes for the player. Called members only: no player runs here (see
 * com.bravazo.sharedlibrary.ExoUtils), so no data source is ever opened or read.
 */
package androidx.media3.datasource;

public interface DataSource
{
	interface Factory
	{
		DataSource createDataSource();
	}

	void addTransferListener(TransferListener transferListener);
}
