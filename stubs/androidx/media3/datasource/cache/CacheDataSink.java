/*
 * Stands in for androidx.media3.datasource.cache.CacheDataSink of AndroidX Media3, which no
 * registry serves here. Writes the bytes of a DataSpec into the cache, as files of at most
 * fragmentSize bytes.
 */
package androidx.media3.datasource.cache;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSink;
import androidx.media3.datasource.DataSpec;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class CacheDataSink implements DataSink
{
	private final Cache cache;
	private final long fragmentSize;

	private DataSpec dataSpec;
	private String key;
	private File file;
	private OutputStream outputStream;
	private long outputStreamBytesWritten;
	private long dataSpecBytesWritten;

	public CacheDataSink(Cache cache, long fragmentSize)
	{
		this.cache = cache;
		this.fragmentSize = fragmentSize;
	}

	@Override
	public void open(DataSpec dataSpec) throws IOException
	{
		this.dataSpec = dataSpec;
		key = dataSpec.key != null ? dataSpec.key : dataSpec.uri.toString();
		dataSpecBytesWritten = 0;
		openNextOutputStream();
	}

	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException
	{
		int bytesWritten = 0;
		while (bytesWritten < length)
		{
			if (outputStreamBytesWritten == fragmentSize)
			{
				closeCurrentOutputStream();
				openNextOutputStream();
			}
			int toWrite = (int) Math.min(length - bytesWritten, fragmentSize - outputStreamBytesWritten);
			outputStream.write(buffer, offset + bytesWritten, toWrite);
			bytesWritten += toWrite;
			outputStreamBytesWritten += toWrite;
			dataSpecBytesWritten += toWrite;
		}
	}

	@Override
	public void close() throws IOException
	{
		if (dataSpec != null)
		{
			closeCurrentOutputStream();
			dataSpec = null;
		}
	}

	private void openNextOutputStream() throws IOException
	{
		long length = dataSpec.length == C.LENGTH_UNSET ? C.LENGTH_UNSET
			: Math.min(dataSpec.length - dataSpecBytesWritten, fragmentSize);
		file = cache.startFile(key, dataSpec.position + dataSpecBytesWritten, length);
		outputStream = new BufferedOutputStream(new FileOutputStream(file));
		outputStreamBytesWritten = 0;
	}

	/** Closes the current file and adds what it holds to the cache. */
	private void closeCurrentOutputStream() throws IOException
	{
		if (outputStream == null)
			return;
		boolean success = false;
		try
		{
			outputStream.flush();
			success = true;
		}
		finally
		{
			try
			{
				outputStream.close();
			}
			catch (IOException e)
			{
				success = false;
			}
			outputStream = null;
			File fileToCommit = file;
			file = null;
			if (success)
				cache.commitFile(fileToCommit, outputStreamBytesWritten);
			else
				fileToCommit.delete();
		}
	}
}
