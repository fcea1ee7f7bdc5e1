/*
 * Stands in for androidx.media3.datasource.okhttp.OkHttpDataSource of AndroidX Media3, which no
 * registry serves here. An HTTP source over okhttp3 that sends its request properties as headers.
 * Called members only: no player runs here (see com.bravazo.sharedlibrary.ExoUtils), so no source
 * is ever opened and no request is made.
 */
package androidx.media3.datasource.okhttp;

import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.HttpDataSource;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

public class OkHttpDataSource extends BaseDataSource implements HttpDataSource
{
	public static final class Factory implements HttpDataSource.Factory
	{
		public Factory(Call.Factory callFactory)
		{
		}

		@Override
		public OkHttpDataSource createDataSource()
		{
			return new OkHttpDataSource();
		}
	}

	private final Map<String, String> requestProperties = new HashMap<String, String>();

	private OkHttpDataSource()
	{
	}

	@Override
	public synchronized void setRequestProperty(String name, String value)
	{
		requestProperties.put(name, value);
	}
}
