/*
 * Stands in for androidx.media3.datasource.DataSpec of AndroidX Media3, which no registry serves
 * here. The range of a resource to read: URI, position, length, an optional cache key and extra
 * HTTP request headers.
 */
package androidx.media3.datasource;

import android.net.Uri;

import androidx.media3.common.C;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class DataSpec
{
	public static final class Builder
	{
		private Uri uri;
		private long position;
		private long length = C.LENGTH_UNSET;
		private String key;
		private Map<String, String> httpRequestHeaders = Collections.emptyMap();

		public Builder setUri(Uri uri)
		{
			this.uri = uri;
			return this;
		}

		public Builder setPosition(long position)
		{
			this.position = position;
			return this;
		}

		public Builder setLength(long length)
		{
			this.length = length;
			return this;
		}

		public Builder setKey(String key)
		{
			this.key = key;
			return this;
		}

		public Builder setHttpRequestHeaders(Map<String, String> httpRequestHeaders)
		{
			this.httpRequestHeaders = httpRequestHeaders;
			return this;
		}

		public DataSpec build()
		{
			return new DataSpec(uri, position, length, key, httpRequestHeaders);
		}
	}

	public final Uri uri;
	public final long position;
	public final long length;
	public final String key;
	public final Map<String, String> httpRequestHeaders;

	public DataSpec(Uri uri, long position, long length)
	{
		this(uri, position, length, null, Collections.<String, String>emptyMap());
	}

	private DataSpec(Uri uri, long position, long length, String key, Map<String, String> httpRequestHeaders)
	{
		if (position < 0 || (length < 0 && length != C.LENGTH_UNSET))
			throw new IllegalArgumentException("position " + position + ", length " + length);
		this.uri = uri;
		this.position = position;
		this.length = length;
		this.key = key;
		this.httpRequestHeaders = Collections.unmodifiableMap(new HashMap<String, String>(httpRequestHeaders));
	}

	public Builder buildUpon()
	{
		return new Builder().setUri(uri).setPosition(position).setLength(length).setKey(key).setHttpRequestHeaders(httpRequestHeaders);
	}

	@Override
	public String toString()
	{
		return "DataSpec[" + uri + ", " + position + ", " + length + ", " + key + "]";
	}
}
