/*
 * Stands in for androidx.media3.datasource.DataSink of AndroidX Media3, which no registry serves
 * here. Receives the bytes of one DataSpec.
 */
package androidx.media3.datasource;

import java.io.IOException;

public interface DataSink
{
	void open(DataSpec dataSpec) throws IOException;

	void write(byte[] buffer, int offset, int length) throws IOException;

	void close() throws IOException;
}
