/*
 * Stands in for androidx.media3.datasource.HttpDataSource of AndroidX Media3, which no registry
 * serves here. A data source over HTTP with request properties (headers). Called members only.
 */
package androidx.media3.datasource;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public interface HttpDataSource extends DataSource
{
	interface Factory extends DataSource.Factory
	{
		@Override
		HttpDataSource createDataSource();
	}

	/**
	 * A set of request properties (headers); a source takes a snapshot when it opens.
	 */
	final class RequestProperties
	{
		private final Map<String, String> requestProperties = new HashMap<String, String>();

		public synchronized void set(String name, String value)
		{
			requestProperties.put(name, value);
		}

		public synchronized Map<String, String> getSnapshot()
		{
			return Collections.unmodifiableMap(new HashMap<String, String>(requestProperties));
		}
	}

	/**
	 * A factory whose subclasses create the sources, given the factory's default request
	 * properties.
	 */
	abstract class BaseFactory implements Factory
	{
		private final RequestProperties defaultRequestProperties = new RequestProperties();

		@Override
		public final HttpDataSource createDataSource()
		{
			return createDataSourceInternal(defaultRequestProperties);
		}

		protected abstract HttpDataSource createDataSourceInternal(RequestProperties defaultRequestProperties);
	}

	/** Thrown when the server answers with a status other than 2xx. */
	final class InvalidResponseCodeException extends IOException
	{
		public final int responseCode;
		public final DataSpec dataSpec;

		public InvalidResponseCodeException(int responseCode, String responseMessage, DataSpec dataSpec)
		{
			super("Response code: " + responseCode + " " + responseMessage);
			this.responseCode = responseCode;
			this.dataSpec = dataSpec;
		}
	}

	/** Sets a header sent with every request of this source from its next open on. */
	void setRequestProperty(String name, String value);
}
