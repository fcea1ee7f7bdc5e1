/*
 * Stands in for androidx.media3.datasource.HttpDataSource of AndroidX Media3, which no registry
 * serves here. A data source over HTTP with request properties (headers). Called members only.
 */
package androidx.media3.datasource;

public interface HttpDataSource extends DataSource
{
	interface Factory extends DataSource.Factory
	{
		@Override
		HttpDataSource createDataSource();
	}

	/**
	 * The default request properties a factory hands to the sources it creates; only its type is
	 * used (BaseFactory).
	 */
	final class RequestProperties
	{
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

	/** Sets a header sent with every request of this source from its next open on. */
	void setRequestProperty(String name, String value);
}
