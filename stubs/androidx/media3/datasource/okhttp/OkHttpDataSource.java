/*
 * Stands in for androidx.media3.datasource.okhttp.OkHttpDataSource of AndroidX Media3, which no
 * registry serves here. Reads a range of an HTTP resource with okhttp3: a Range header asks for the
 * range, and the request carries the source's request properties as headers.
 */
package androidx.media3.datasource.okhttp;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpDataSource extends BaseDataSource implements HttpDataSource
{
	public static final class Factory implements HttpDataSource.Factory
	{
		private final Call.Factory callFactory;

		public Factory(Call.Factory callFactory)
		{
			this.callFactory = callFactory;
		}

		@Override
		public OkHttpDataSource createDataSource()
		{
			return new OkHttpDataSource(callFactory);
		}
	}

	private final Call.Factory callFactory;
	private final RequestProperties requestProperties = new RequestProperties();

	private DataSpec dataSpec;
	private Response response;
	private InputStream responseByteStream;
	private long bytesToRead;
	private long bytesRead;
	private boolean opened;

	private OkHttpDataSource(Call.Factory callFactory)
	{
		super(true);
		this.callFactory = callFactory;
	}

	@Override
	public void setRequestProperty(String name, String value)
	{
		requestProperties.set(name, value);
	}

	@Override
	public Uri getUri()
	{
		return response == null ? null : Uri.parse(response.request().url().toString());
	}

	@Override
	public long open(DataSpec dataSpec) throws IOException
	{
		this.dataSpec = dataSpec;
		bytesRead = 0;
		bytesToRead = 0;
		// Listeners run first: they may still set request properties (e.g. a fresh token).
		transferInitializing(dataSpec);

		Request.Builder builder = new Request.Builder().url(dataSpec.uri.toString());
		for (Map.Entry<String, String> header : requestProperties.getSnapshot().entrySet())
			builder.header(header.getKey(), header.getValue());
		for (Map.Entry<String, String> header : dataSpec.httpRequestHeaders.entrySet())
			builder.header(header.getKey(), header.getValue());
		if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET)
		{
			String range = "bytes=" + dataSpec.position + "-";
			if (dataSpec.length != C.LENGTH_UNSET)
				range += (dataSpec.position + dataSpec.length - 1);
			builder.header("Range", range);
		}

		response = callFactory.newCall(builder.build()).execute();
		ResponseBody body = response.body();
		int code = response.code();
		if (code < 200 || code > 299)
		{
			// A range that starts exactly at the end of the resource is empty, not an error.
			if (code == 416 && dataSpec.position == documentSize(response.header("Content-Range")))
			{
				closeResponse();
				opened = true;
				transferStarted(dataSpec);
				return dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : 0;
			}
			String message = response.message();
			closeResponse();
			throw new InvalidResponseCodeException(code, message, dataSpec);
		}
		responseByteStream = body.byteStream();

		// A server that ignores the Range header answers 200 with the whole resource.
		long bytesToSkip = code == 200 && dataSpec.position != 0 ? dataSpec.position : 0;
		if (dataSpec.length != C.LENGTH_UNSET)
			bytesToRead = dataSpec.length;
		else
		{
			long contentLength = body.contentLength();
			bytesToRead = contentLength != -1 ? contentLength - bytesToSkip : C.LENGTH_UNSET;
		}
		opened = true;
		transferStarted(dataSpec);
		skipFully(bytesToSkip);
		return bytesToRead;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException
	{
		if (length == 0)
			return 0;
		if (responseByteStream == null)
			return C.RESULT_END_OF_INPUT;
		if (bytesToRead != C.LENGTH_UNSET)
		{
			long remaining = bytesToRead - bytesRead;
			if (remaining == 0)
				return C.RESULT_END_OF_INPUT;
			length = (int) Math.min(length, remaining);
		}
		int read = responseByteStream.read(buffer, offset, length);
		if (read == -1)
		{
			if (bytesToRead != C.LENGTH_UNSET)
				throw new EOFException("connection closed after " + bytesRead + " of " + bytesToRead + " bytes");
			return C.RESULT_END_OF_INPUT;
		}
		bytesRead += read;
		bytesTransferred(read);
		return read;
	}

	@Override
	public void close()
	{
		if (opened)
		{
			opened = false;
			transferEnded();
		}
		closeResponse();
	}

	private void skipFully(long bytesToSkip) throws IOException
	{
		byte[] skipBuffer = new byte[4096];
		while (bytesToSkip > 0)
		{
			int read = responseByteStream.read(skipBuffer, 0, (int) Math.min(bytesToSkip, skipBuffer.length));
			if (read == -1)
				throw new EOFException("resource shorter than position " + dataSpec.position);
			bytesToSkip -= read;
		}
	}

	/** Total size from a "bytes a-b/total" or "bytes *&#47;total" header, or -1. */
	private static long documentSize(String contentRange)
	{
		if (contentRange == null)
			return -1;
		int slash = contentRange.lastIndexOf('/');
		try
		{
			return slash < 0 ? -1 : Long.parseLong(contentRange.substring(slash + 1).trim());
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	private void closeResponse()
	{
		if (response != null)
		{
			response.close();
			response = null;
		}
		responseByteStream = null;
	}
}
