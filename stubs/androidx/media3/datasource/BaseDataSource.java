/*
 * Stands in for androidx.media3.datasource.BaseDataSource of AndroidX Media3, which no registry
 * serves here. Keeps the transfer listeners of a data source and tells them about its transfers.
 */
package androidx.media3.datasource;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDataSource implements DataSource
{
	private final boolean isNetwork;
	private final List<TransferListener> listeners = new ArrayList<TransferListener>();
	private DataSpec dataSpec;

	protected BaseDataSource(boolean isNetwork)
	{
		this.isNetwork = isNetwork;
	}

	@Override
	public final void addTransferListener(TransferListener transferListener)
	{
		if (!listeners.contains(transferListener))
			listeners.add(transferListener);
	}

	protected final void transferInitializing(DataSpec dataSpec)
	{
		for (TransferListener listener : listeners)
			listener.onTransferInitializing(this, dataSpec, isNetwork);
	}

	protected final void transferStarted(DataSpec dataSpec)
	{
		this.dataSpec = dataSpec;
		for (TransferListener listener : listeners)
			listener.onTransferStart(this, dataSpec, isNetwork);
	}

	protected final void bytesTransferred(int bytesTransferred)
	{
		for (TransferListener listener : listeners)
			listener.onBytesTransferred(this, dataSpec, isNetwork, bytesTransferred);
	}

	protected final void transferEnded()
	{
		if (dataSpec == null)
			return;
		for (TransferListener listener : listeners)
			listener.onTransferEnd(this, dataSpec, isNetwork);
		dataSpec = null;
	}
}
