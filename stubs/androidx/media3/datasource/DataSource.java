/*
 * Stands in for androidx.media3.datasource.DataSource of AndroidX Media3, which no registry serves
 * here. A source of bytes that is opened on a DataSpec, read, and closed.
 */
package androidx.media3.datasource;

import android.net.Uri;

import java.io.IOException;

public interface DataSource
{
	interface Factory
	{
		DataSource createDataSource();
	}

	void addTransferListener(TransferListener transferListener);

	/**
	 * Opens the source to read the given range.
	 *
	 * @return the number of bytes that can be read, or C.LENGTH_UNSET if not known.
	 */
	long open(DataSpec dataSpec) throws IOException;

	/**
	 * Reads up to length bytes.
	 *
	 * @return the number of bytes read, or C.RESULT_END_OF_INPUT at the end of the range.
	 */
	int read(byte[] buffer, int offset, int length) throws IOException;

	/** The URI being read, or null when not open. */
	Uri getUri();

	void close() throws IOException;
}
