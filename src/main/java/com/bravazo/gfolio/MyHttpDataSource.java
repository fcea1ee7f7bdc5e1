/*
 * Builds a media3 OkHttp data source on the shared HttpUtils client. At the start of every
 * transfer it logs in the current account and sets a bearer Authorization header from that
 * account's session.
 */
package com.bravazo.gfolio;

import android.content.Context;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.okhttp.OkHttpDataSource;

import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.SnapBasicOperations;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.HttpUtils;

public class MyHttpDataSource
{
	public static OkHttpDataSource createDataSource(final Context ctx, final Bravazo bravazo)
	{
		// The listener holds only the application context, not the context that was passed in.
		final Context appContext = ctx.getApplicationContext();
		OkHttpDataSource okHttpDataSource = new OkHttpDataSource.Factory(HttpUtils.client).createDataSource();
		// The one-element array lets the listener replace the captured Bravazo.
		final Bravazo[] bravazoHolder = {bravazo};
		okHttpDataSource.addTransferListener(new TransferListener()
		{
			@Override
			public void onTransferInitializing(DataSource dataSource, DataSpec dataSpec, boolean isNetwork)
			{
				try
				{
					// Bravazo.INSTANCE is preferred when set, so the token comes from the current
					// account rather than the one passed at creation.
					if(Bravazo.INSTANCE != null)
						bravazoHolder[0] = Bravazo.INSTANCE;
					try
					{
						// A failed login is only logged; the header below is still set from
						// whatever session the account holds.
						SnapBasicOperations.login(appContext, bravazoHolder[0].getAccount());
					}
					catch (UserException e)
					{
						Bravazo.log("", e);
					}
					okHttpDataSource.setRequestProperty("Authorization", "Bearer " + bravazoHolder[0].getAccount().getSession());
				}
				catch (Throwable e)
				{
					// Any failure, including a null Bravazo, is logged and the transfer goes ahead
					// without a fresh header.
					Bravazo.log("", e);
				}
			}

			@Override
			public void onTransferStart(DataSource dataSource, DataSpec dataSpec, boolean isNetwork)
			{
			}

			@Override
			public void onBytesTransferred(DataSource dataSource, DataSpec dataSpec, boolean isNetwork, int bytesTransferred)
			{
			}

			@Override
			public void onTransferEnd(DataSource dataSource, DataSpec dataSpec, boolean isNetwork)
			{
			}
		});

		return okHttpDataSource;
	}
}
