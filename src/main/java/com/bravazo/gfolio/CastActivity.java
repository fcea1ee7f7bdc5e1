/*
 * Stand-in for the Google Cast side of the app's screens: a Cast receiver is a device, and none can
 * be had here, so this finds no device. isCasting() stays false, no cast button is offered
 * (shouldUseCastMenu() is false, so the screens inflate their non-cast menus), castStarted() and
 * castVideoStopped() are never called, and castVideo() has no receiver to send to. The rest is
 * real: the scroll index, and the local media server that plays local videos in an external
 * player.
 */
package com.bravazo.gfolio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Menu;
import android.widget.MediaController;
import android.widget.TextView;

import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.webserver.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the screens that can play to a Cast receiver (SelectAlbumActivity, ThumbnailActivity,
 * GalleryActivity). Through ProgressActivity it honours the app lock and holds a task's progress
 * dialog.
 */
public class CastActivity extends ProgressActivity
{
	/**
	 * Serves local media (content URIs) over HTTP on this device, for players that can't read the
	 * app's content URIs. Null until startWebServer.
	 */
	public static LocalMediaServer mSimpleWebServer = null;

	/** No receiver can be found, so nothing is ever cast. */
	public static boolean isCasting()
	{
		return false;
	}

	/** The URL as handed to the receiver; there is no receiver here, so it stays as it is. */
	public static String cleanURL(String url)
	{
		return url;
	}

	public static synchronized void startWebServer(Context context)
	{
		if (mSimpleWebServer != null)
			return;
		LocalMediaServer server = new LocalMediaServer(context);
		try
		{
			server.start();
			mSimpleWebServer = server;
		}
		catch (IOException e)
		{
			Bravazo.log("local media server failed to start", e);
		}
	}

	/**
	 * The URL a player opens for the video: for a local item its address on the local media
	 * server (startWebServer first), otherwise filename as given.
	 */
	public String getVideoURL(SnapImage image, String filename)
	{
		if (PhotoUtils.isLocal(image.m_data) && mSimpleWebServer != null)
			return mSimpleWebServer.urlFor(PhotoUtils.uri(image.m_data));
		return filename;
	}

	/** Would load the video on the receiver; with no receiver there is nothing to send it to. */
	public void castVideo(MediaController controller, String url, SnapAlbum album, SnapImage image, long position)
	{
		Bravazo.log("castVideo: no cast receiver, " + url + " not sent");
	}

	/** Called when a cast session starts; never, here. */
	public void castStarted()
	{
	}

	/** Called when the receiver stops a video at position; never, here. */
	public void castVideoStopped(int position)
	{
	}

	/** Shows the cast state in the toolbar while casting; never, here. */
	public void castLogo()
	{
	}

	/** False: there is no cast framework, so the screens use their menus without a cast button. */
	public boolean shouldUseCastMenu()
	{
		return false;
	}

	public void createCastButton(Menu menu)
	{
	}

	public void prepareCastButton(Menu menu)
	{
	}

	/**
	 * While a long list scrolls, the sort header shows the sort value of the first visible item
	 * (e.g. a date or a name), in bold; the screens' fillSortHeader puts the normal header back.
	 */
	public void updateScrollIndexLayout(String text)
	{
		TextView sortTitle = findViewById(R.id.sort_title);
		if (sortTitle != null)
		{
			sortTitle.setTypeface(null, Typeface.BOLD);
			sortTitle.setText(text);
		}
	}

	/**
	 * HTTP server on localhost (a free port) for local media: GET /?uri=<content URI> streams the
	 * item. Only URIs handed out by urlFor are served.
	 */
	public static class LocalMediaServer extends NanoHTTPD
	{
		private final Context mContext;
		private final Set<String> mServed = ConcurrentHashMap.newKeySet();

		LocalMediaServer(Context context)
		{
			super("localhost", 0);
			mContext = context.getApplicationContext();
		}

		String urlFor(String contentUri)
		{
			mServed.add(contentUri);
			return "http://localhost:" + getListeningPort() + "/?uri=" + Uri.encode(contentUri);
		}

		@Override
		public Response serve(String uri, Method method, Map<String, String> headers, Map<String, String> params, Map<String, String> files)
		{
			String contentUri = params.get("uri");
			if (contentUri != null && mServed.contains(contentUri))
			{
				try
				{
					Uri content = Uri.parse(contentUri);
					AssetFileDescriptor afd = mContext.getContentResolver().openAssetFileDescriptor(content, "r");
					if (afd != null)
					{
						String type = mContext.getContentResolver().getType(content);
						return new Response(Response.Status.OK, type != null ? type : "video/*", afd.createInputStream(), afd.getLength());
					}
				}
				catch (IOException e)
				{
					Bravazo.log("local media server: " + contentUri, e);
				}
			}
			byte[] body = "Not found".getBytes(StandardCharsets.US_ASCII);
			return new Response(Response.Status.NOT_FOUND, "text/plain", new ByteArrayInputStream(body), body.length);
		}
	}
}
