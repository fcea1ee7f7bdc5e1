/*
 * Stands in for androidx.media3.datasource.TransferListener of AndroidX Media3, which no registry
 * serves here. Told about each transfer of a data source; the app implements these. No transfer
 * happens here (no player), so none is called.
 */
package androidx.media3.datasource;

public interface TransferListener
{
	void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork);

	void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork);

	void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred);

	void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork);
}
