/*
 * Starts a media preload for a video item, choosing the source by where the item lives.
 * Network-share items use a data source factory from LoadSMBPhotos, and local items are preloaded
 * from their URI. DLNA items and MPEG files are skipped. Any other item is treated as a Drive file
 * fetched through an HTTP data source factory with an optional cache key. The returned value marks
 * which path ran.
 */
package com.bravazo.gfolio.tasks;

import android.content.Context;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;

import com.bravazo.gfolio.CastActivity;
import com.bravazo.gfolio.GalleryActivity;
import com.bravazo.gfolio.MyHttpDataSource;
import com.bravazo.gfolio.adapters.GalleryListAdapter;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.sharedlibrary.ExoUtils;
import com.bravazo.sharedlibrary.LoadSMBPhotos;
import com.bravazo.sharedlibrary.PhotoUtils;

public class PreloadVideoTask extends CustomAsyncTask<Object, Void, Object>
{
	private CastActivity m_activity = null;
	private SnapImage m_image = null;

	public PreloadVideoTask(CastActivity activity, SnapImage image)
	{
		m_activity = activity;
		m_image = image;
		// Capabilities are loaded on the creating thread, before any background work.
		ExoUtils.loadCapabilities();
	}

	@Override
	protected Object doInBackground(Object... parameters)
	{
		try
		{
			if (isCancelled())
				return null;

			String name = (String) m_image.get("name");
			// Names ending in .mpg or .mpeg, in any letter case, are never preloaded.
			if (name != null && (name.toLowerCase().endsWith(".mpg") || name.toLowerCase().endsWith(".mpeg")))
				return null;

			// The checks run in order network, DLNA, local, so an item matching more than one is
			// handled by the first.
			if (PhotoUtils.isNetwork(m_image.m_data))
			{
				DataSource.Factory dataSourceFactory = LoadSMBPhotos.exoSourceFactory(m_activity.getApplicationContext(), m_image.m_data);
				// A null factory skips the preload, but "network" is still returned.
				if (dataSourceFactory != null)
					ExoUtils.startPreload(m_activity.getApplicationContext(), (String)m_image.get("id"), "network", null, dataSourceFactory);
				return "network";
			}

			if (PhotoUtils.isDLNA(m_image.m_data))
				return null;

			if (PhotoUtils.isLocal(m_image.m_data))
			{
				String uri = PhotoUtils.uri(m_image.m_data);
				ExoUtils.startPreload(m_activity.getApplicationContext(), (String)m_image.get("id"), uri, null);
				return uri;
			}

			final String url = "https://www.googleapis.com/drive/v2/files/" + m_image.get("id") + "?alt=media&source=downlodUrl";
			// A cache key is produced only when the adapter's rule says this video should be
			// cached; the rule receives the activity only if it is a GalleryActivity.
			String cacheKey = (GalleryListAdapter.useVideoCache(m_activity instanceof GalleryActivity ? ((GalleryActivity)m_activity) : null, m_image))?m_image.getVideoCacheKey(url):null;
			final Context baseContext = m_activity.getApplicationContext();
			// The activity field is cleared once the application context is taken, so the factory
			// below holds only the application context.
			m_activity = null;
			DataSource.Factory dataSourceFactory = new HttpDataSource.BaseFactory()
			{
				@androidx.annotation.Nullable
				@Override
				protected OkHttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties)
				{
					// Bravazo is resolved when each data source is created, restoring the account
					// if no shared instance exists.
					Bravazo bravazo = Bravazo.INSTANCE;
					if (bravazo == null)
					{
						Account account = Account.restore(baseContext);
						bravazo = Bravazo.getInstance(baseContext, account);
					}
					return MyHttpDataSource.createDataSource(baseContext, bravazo);
				}
			};
			
			// The image id serves as the preload key.
			ExoUtils.startPreload(baseContext, (String)m_image.get("id"), url, cacheKey, dataSourceFactory);
		}
		catch (Throwable tx)
		{
			Bravazo.log("", tx);
		}
		return null;
	}
}
