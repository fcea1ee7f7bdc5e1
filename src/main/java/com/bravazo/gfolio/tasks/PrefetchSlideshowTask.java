/*
 * Walks the album tree in the background to find albums that directly contain photos. Each such
 * album is stamped with its photo and folder counts and collected in m_slideshowAlbums. Attempts
 * are capped through shared preferences: each run increments prefetchtries, and a run in which no
 * album failed sets prefetchcomplete, so later runs return at once. Regular albums are walked
 * first, then "other" albums with treatOthersAsSubOthers set. The class also defines a small
 * static executor.
 */
package com.bravazo.gfolio.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Process;
import android.preference.PreferenceManager;

import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.SnapAlbumOperations;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.RemoteConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("deprecation")
public class PrefetchSlideshowTask extends AsyncTask<Object, Void, Object>
{
	private Context m_activity = null;
	private Bravazo m_bravazo = null;
	private SnapAlbum[] m_albums = null;
	private List<SnapAlbum> m_slideshowAlbums = new ArrayList<>();
	private boolean m_refresh = false;
	private boolean m_failed = false;
	/**
	 * Defaults of 5 peers and depth 2 are replaced in the constructor by remote-config values.
	 */
	public long mMaxEmptyPeers = 5;
	public long mMaxEmptyDepth = 2;
	
	public PrefetchSlideshowTask(Context activity, Bravazo bravazo, SnapAlbum[] albums)
	{
		m_activity = activity;
		m_bravazo = bravazo;
		m_albums = albums;
		mMaxEmptyPeers = RemoteConfig.number("slideshow_empty_peers");
		mMaxEmptyDepth = RemoteConfig.number("slideshow_empty_depth");
	}

	
	@SuppressLint("UseValueOf")
	@Override
	public Object doInBackground(Object... params)
	{
		try
		{
			// Lowest priority keeps the walk from competing with foreground work.
			Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_activity);
			int retries = prefs.getInt("prefetchtries", 0);
			boolean complete = prefs.getBoolean("prefetchcomplete", false);
			// Gives up once four attempts have started (stored counts 0 through 3 run) or after a
			// run completed without failures.
			if (retries>=4 || complete)
				return null;
			SharedPreferences.Editor editor = prefs.edit();
			// The attempt is counted before the walk, so a run that dies midway still uses up one
			// try.
			editor.putInt("prefetchtries", retries+1);
			editor.apply();
			Bravazo.log("Slideshow prefetch is starting: "+retries);
			for (SnapAlbum album : m_albums)
				inspectAlbum(album, false, 0);
			for (SnapAlbum album : m_albums)
				if (SnapAlbumOperations.isOtherAlbum(album))
					inspectAlbum(album, true, 0);
			Bravazo.log("Slideshow prefetch is complete");
			// Marked complete only if no inspectAlbum call caught an exception; otherwise a later
			// launch retries until the cap.
			editor.putBoolean("prefetchcomplete", !m_failed);
			editor.apply();
		}
		catch (Throwable tx)
		{
			Bravazo.log("", tx);
		}
		return null;
	}

	/**
	 * Returns the photos in this album plus those counted in its subtrees. It returns 0 when the
	 * album is skipped, fails, has null children or lies deeper than 32, and that depth cap bounds
	 * the recursion.
	 */
	private int inspectAlbum(SnapAlbum album, boolean treatOthersAsSubOthers, int depth)
	{
		if (depth > 32)
			return 0;
		try
		{
			// The first pass skips "other" albums; the second pass reaches them with the flag set,
			// and the flag then carries down to their subfolders.
			if (treatOthersAsSubOthers==false && SnapAlbumOperations.isOtherAlbum(album))
				return 0;
			List<SnapImage> children = m_bravazo.getImages(m_activity, album, 0, m_refresh, null, m_refresh, true);
			if (children != null)
			{
				int photos = 0;
				int folders = 0;
				int subfolders = 0;
				for (SnapImage image : children)
				{
					if ("folder".equals((String) image.get("type")))
					{
						++folders;
						subfolders += inspectAlbum(image.toAlbum(), treatOthersAsSubOthers, depth+1);
					}
					else
						photos++;
					// Stops scanning siblings early when a deep folder holds only empty
					// subfolders. With limits 5 and 2, at depth 2 the loop ends at the fifth child
					// folder if no photos were seen and no subtree yielded any.
					if (folders>=mMaxEmptyPeers && photos==0 && subfolders==0 && depth>=mMaxEmptyDepth)
					{
						Bravazo.log("Empty peers for "+album.get("title"));
						break;
					}
				}
				// Only albums with direct photos are collected; their counts are stored under
				// sphotos and sfolders.
				if (photos > 0)
				{
					album.put("sphotos", new Integer(photos));
					album.put("sfolders", new Integer(folders));
					m_slideshowAlbums.add(album);
				}
				return photos+subfolders;
			}
		}
		catch (Throwable tx)
		{
			Bravazo.log("", tx);
			m_failed = true;
		}
		return 0;
	}

	/**
	 * Nothing is done here; the results stay as counts on the album objects.
	 */
	@Override
	public void onPostExecute(Object object)
	{
	}

	private static final BlockingQueue<Runnable> sWorkQueue = new LinkedBlockingQueue<Runnable>(1024);
	private static final ThreadFactory sThreadFactory = new ThreadFactory()
	{
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r)
		{
			return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
		}
	};

	/**
	 * Core size 1 and maximum 2 with a 1024-slot queue mean a second thread starts only when the
	 * queue is full. The Integer.MAX_VALUE-second keep-alive means it is effectively never
	 * reclaimed for idleness. Threads are named "AsyncTask #n" from a counter starting at 1.
	 */
	public static final ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(1, 2, Integer.MAX_VALUE, TimeUnit.SECONDS, sWorkQueue, sThreadFactory);

}
