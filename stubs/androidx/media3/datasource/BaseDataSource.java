/*
 * Stands in for androidx.media3.datasource.BaseDataSource of AndroidX Media3, which no registry
 * serves here. Keeps the transfer listeners of a data source, which the player's transfers would
 * tell; no player runs here.
 */
package androidx.media3.datasource;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDataSource implements DataSource
{
	private final List<TransferListener> listeners = new ArrayList<TransferListener>();

	@Override
	public final void addTransferListener(TransferListener transferListener)
	{
		if (!listeners.contains(transferListener))
			listeners.add(transferListener);
	}
}
