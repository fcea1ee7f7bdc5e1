/*
 * Stands in for androidx.media3.datasource.FileDataSource of AndroidX Media3, which no registry
 * serves here. Reads a range of a local file (file: URI or plain path).
 */
package androidx.media3.datasource;

import android.net.Uri;

import androidx.media3.common.C;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class FileDataSource extends BaseDataSource
{
	private RandomAccessFile file;
	private Uri uri;
	private long bytesRemaining;
	private boolean opened;

	public FileDataSource()
	{
		super(false);
	}

	@Override
	public long open(DataSpec dataSpec) throws IOException
	{
		uri = dataSpec.uri;
		transferInitializing(dataSpec);
		String path = uri.getPath();
		if (path == null)
			throw new FileNotFoundException(String.valueOf(uri));
		file = new RandomAccessFile(path, "r");
		long fileLength = file.length();
		if (dataSpec.position > fileLength)
			throw new EOFException("position " + dataSpec.position + " past the end " + fileLength + " of " + path);
		file.seek(dataSpec.position);
		bytesRemaining = dataSpec.length == C.LENGTH_UNSET ? fileLength - dataSpec.position : dataSpec.length;
		opened = true;
		transferStarted(dataSpec);
		return bytesRemaining;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException
	{
		if (length == 0)
			return 0;
		if (bytesRemaining == 0)
			return C.RESULT_END_OF_INPUT;
		int read = file.read(buffer, offset, (int) Math.min(bytesRemaining, length));
		if (read == -1)
			return C.RESULT_END_OF_INPUT;
		bytesRemaining -= read;
		bytesTransferred(read);
		return read;
	}

	@Override
	public Uri getUri()
	{
		return uri;
	}

	@Override
	public void close() throws IOException
	{
		uri = null;
		try
		{
			if (file != null)
				file.close();
		}
		finally
		{
			file = null;
			if (opened)
			{
				opened = false;
				transferEnded();
			}
		}
	}
}
