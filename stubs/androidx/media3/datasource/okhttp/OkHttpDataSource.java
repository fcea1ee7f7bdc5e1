/*
 * Stands in for androidx.media3.datasource.okhttp.OkHttpDataSource of AndroidX Media3, which no
 * registry serves here. An HTTP source over okhttp3. Called members only: no player runs here (see
 * com.bravazo.sharedlibrary.ExoUtils), so no source is ever opened, no request is made and the
 * request properties are not kept.
 */
package androidx.media3.datasource.okhttp;

import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.HttpDataSource;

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

	private OkHttpDataSource()
	{
	}

	@Override
	public void setRequestProperty(String name, String value)
	{
	}
}
