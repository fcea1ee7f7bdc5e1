/*
 * Loads an album's cover thumbnail off the main thread and shows it rounded in the given view, or
 * a folder icon when there is none. The session string stored under the album id plus "RANDOM"
 * remembers either the chosen cover file or the "FOLDER" marker meaning no cover, and the helper's
 * album bitmap cache holds the decoded cover. doInBackground tries the remembered file, then a
 * newly chosen one, then a DLNA album's own thumbnail, then the first non-folder image, running
 * the per-type thumbnail tasks synchronously on its own thread. onPostExecute turns a failed
 * lookup into the "FOLDER" marker. One static lock, shared by every instance, makes the session
 * string and the cache change together.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.DLNAItem;
import com.bravazo.sharedlibrary.LoadLocalBitmap;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SystemUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class GetAlbumImageAsyncTask extends AlbumBaseAsyncTask<Object, Void, Bitmap>
{
	private Bravazo m_bravazo = null;
	/**
	 * Captured at construction and passed to every putAlbumCache call, so the cache receives the
	 * generation that was current when the task was created, not when it finished.
	 */
	private final long mAlbumCacheGeneration;
	private Activity m_activity = null;
	private ImageView m_view = null;
	private SnapAlbum m_album = null;
	private UserException m_exception = null;


	// Guards the RANDOM session string and the album cache so concurrent tasks
	// keep a consistent album-thumbnail state.
	private static final Object ALBUM_THUMBNAIL_STATE_LOCK = new Object();

	/**
	 * Clears the view at once and paints a solid placeholder color until the task finishes.
	 */
	public GetAlbumImageAsyncTask(final Activity activity, final Bravazo bravazo, final ImageView view, final SnapAlbum album)
	{
		m_activity = activity;
		m_bravazo = bravazo;
		mAlbumCacheGeneration = Bravazo.getAlbumBitmapCacheGeneration();
		m_album = album;
		m_view = view;
		if (view != null)
		{
			view.setImageBitmap(null);
			if (SDKHelper.isTV(activity))
			{
				// The color is picked by view.hashCode() % 3, e.g. hashCode 7 gives 1; a negative
				// hashCode can give -1 or -2, in which case no branch matches and the view stays
				// cleared. TV devices use a different set of three colors.
				int i = view.hashCode() % 3;
				if (i == 0)
					view.setImageDrawable(new ColorDrawable(0xff000000));
				else if (i == 1)
					view.setImageDrawable(new ColorDrawable(0xff131313));
				else if (i == 2)
					view.setImageDrawable(new ColorDrawable(0xff1f1f1f));
			}
			else
			{
				int i = view.hashCode() % 3;
				if (i == 0)
					view.setImageDrawable(new ColorDrawable(0xff000000));
				else if (i == 1)
					view.setImageDrawable(new ColorDrawable(0xff0d0d0d));
				else if (i == 2)
					view.setImageDrawable(new ColorDrawable(0xff0a0a0a));
			}
		}
	}
	
	@Override
	@SuppressWarnings("deprecation")
	protected Bitmap doInBackground(Object... params)
	{
		try
		{
			// Folder thumbnails switched off in preferences: return null and let onPostExecute
			// fall back to the cache or the folder icon.
			if (!PreferenceManager.getDefaultSharedPreferences(m_activity).getBoolean("folderThumbnail", true))
				return null;
			String albumId = (String)m_album.get("id");
			String filename = SDKHelper.getSessionString(m_activity, albumId + "RANDOM");
			Bitmap b = null;
			// The marker is read without the lock first and read again under it, because another
			// task may have replaced it in between; only a marker that is still there clears the
			// cache entry and ends the lookup.
			if ("FOLDER".equals(filename))
			{
				synchronized (ALBUM_THUMBNAIL_STATE_LOCK)
				{
					filename = SDKHelper.getSessionString(m_activity, albumId + "RANDOM");
					if ("FOLDER".equals(filename))
					{
						m_bravazo.removeAlbumCache(albumId);
						return null;
					}
				}
			}
			// A remembered filename means a cached bitmap may exist; a cache hit skips decoding.
			if (filename != null)
			{
				b = m_bravazo.checkAlbumCache(albumId);
				if (b != null)
					return b;
			}
			
			// only absolute filenames are used for RANDOM, so drop a relative one
			if (filename != null && !(new File(filename).isAbsolute()))
			{
				SDKHelper.setSessionString(m_activity, albumId + "RANDOM", null);
				filename = null;
			}

			// For local albums the remembered name must be ".thumbnail" or a name LoadLocalBitmap
			// accepts as current; otherwise it is forgotten so a new file is chosen below.
			File remembered = filename == null ? null : new File(filename);
			// local albums must point at a current thumbnail file, otherwise pick a new one
			if (PhotoUtils.isLocalType(m_album.m_data)
			    && remembered != null
			    && remembered.isAbsolute()
			    && !".thumbnail".equals(remembered.getName())
			    && !LoadLocalBitmap.isCurrentThumbnailFilename(remembered.getName()))
			{
				SDKHelper.setSessionString(m_activity, albumId + "RANDOM", null);
				filename = null;
			}

			if (filename == null)
			{
				if (Constants.NFOLIO)
					filename = m_bravazo.getSetThumbnailFilename(m_activity, albumId);
				else
					filename = m_bravazo.getRandomThumbnailFilename(m_activity, albumId, PhotoUtils.isLocalType(m_album.m_data));
			}
			if (filename != null)
			{
				// Decoding can take a while, so cancellation is checked afterwards and the bitmap
				// is dropped if the task was cancelled.
				b = m_bravazo.getImageCache().decodeFile(filename, this);
				if (isCancelled() || Thread.currentThread().isInterrupted())
					return null;
				if (b != null)
				{
					// The filename and the cache entry are written under the lock together, so
					// other tasks never see one without the other; a bitmap returned by
					// putAlbumCache is preferred over the freshly decoded one.
					synchronized (ALBUM_THUMBNAIL_STATE_LOCK)
					{
						SDKHelper.setSessionString(m_activity, albumId + "RANDOM", filename);
						Bitmap cached = m_bravazo.putAlbumCache(albumId, filename, b, mAlbumCacheGeneration);
						if (cached != null)
							return cached;
						return b;
					}
				}
				// The file did not decode, so it is forgotten and the next run chooses again.
				SDKHelper.setSessionString(m_activity, albumId + "RANDOM", null);
			}

			// before picking a contained image, see if this is a DLNA album with its own thumbnail
			if (PhotoUtils.isDLNA(m_album.m_data))
			{
				// The album's own DLNA thumbnail is fetched by building a "photo" image from a
				// copy of the album data with the thumbnail URL, then calling the DLNA thumbnail
				// task's doInBackground directly on this thread.
				DLNAItem item = DLNAItem.fromMap(m_album.m_data);
				if (item.getThumbnailUrl() != null)
				{
					SnapImage cover = new SnapImage();
					cover.m_data = new HashMap<>(m_album.m_data);
					cover.put("type", "photo");
					cover.put("url", item.getThumbnailUrl());
					b = new DLNAThumbGetImageAsyncTask(this, m_activity, m_bravazo, m_view, m_album, cover, "album", -1, false).doInBackground(params);
					if (isCancelled() || Thread.currentThread().isInterrupted())
						return null;
					if (b != null)
						return rememberAlbumThumbnail(albumId, cover, b);
				}
			}
			if (isCancelled() || Thread.currentThread().isInterrupted())
				return null;
			// no stored thumbnail, so use the first image of the album that is not a folder
			List<SnapImage> images = m_bravazo.getImages(m_activity, m_album, 0, false, (String)m_album.get("path"), true);
			if (images.size() > 0)
			{
				// The first image whose type is not "folder" becomes the cover; if every entry is
				// a folder, nothing is returned.
				SnapImage cover = null;
				for(SnapImage image : images)
				{
					if (!"folder".equals(image.get("type")))
					{
						cover = image;
						break;
					}
				}
				if (cover != null)
				{
					if (!isCancelled() && !Thread.currentThread().isInterrupted())
					{
						// The loader is chosen by where the cover lives: network (SMB) share, DLNA
						// server, or otherwise the plain thumbnail task.
						if (PhotoUtils.isNetwork(cover.m_data))
							b = new SMBThumbGetImageAsyncTask(m_activity, m_bravazo, m_view, m_album, cover, "album", -1, false).doInBackground(params);
						else if (PhotoUtils.isDLNA(cover.m_data))
							b = new DLNAThumbGetImageAsyncTask(this, m_activity, m_bravazo, m_view, m_album, cover, "album", -1, false).doInBackground(params);
						else
							b = new ThumbGetImageAsyncTask(m_activity, m_bravazo, m_view, m_album, cover, "album", -1, false).doInBackground(params);
						if (!isCancelled() && !Thread.currentThread().isInterrupted())
						{
							if (b != null)
								return rememberAlbumThumbnail(albumId, cover, b);
						}
					}
				}
			}
		}
		catch(OutOfMemoryError e)
		{
			// An out-of-memory failure leaves m_exception null, so onPostExecute may still store
			// the "FOLDER" marker; any other throwable sets m_exception, which prevents that.
			Bravazo.log("Brian - OOM");
			e.printStackTrace();
		}
		catch (Throwable e)
		{
			// Errors whose chain mentions "interrupted" are not logged but still set m_exception.
			if (!SystemUtils.exceptionContains(e, "interrupted"))
				Bravazo.log("Exception during GetAlbumImageAsyncTask", e);
			m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(e);
		}
		return null;
	}

	/**
	 * Resolves the local file behind the image's "album" URL and remembers its absolute path only
	 * if it is absolute and non-empty (File.length() is 0 for a missing file too); the bitmap is
	 * cached under that path either way, and the cache's returned bitmap wins if there is one.
	 */
	private Bitmap rememberAlbumThumbnail(final String albumId, final SnapImage image, final Bitmap decoded)
	{
		String filename = m_bravazo.getImageFileURL(m_activity, albumId, image, image.getURLForType(m_activity, "album"), true);
		File f = new File(filename);
		synchronized (ALBUM_THUMBNAIL_STATE_LOCK)
		{
			SDKHelper.setSessionString(m_activity, albumId + "RANDOM", (f.isAbsolute() && f.length() != 0) ? f.getAbsolutePath() : null);
			Bitmap cached = m_bravazo.putAlbumCache(albumId, f.getAbsolutePath(), decoded, mAlbumCacheGeneration);
			return cached != null ? cached : decoded;
		}
	}

	@Override
	protected void onPostExecute(Bitmap b)
	{
		try
		{
			if (!isCancelled() && !isCancelled())
			{
				// With no bitmap, a remembered non-empty file allows a cache lookup. Otherwise the
				// cache is cleared and, if folder thumbnails are on and no error occurred, "FOLDER"
				// is stored so later tasks stop early at the marker check.
				if (b == null || b.isRecycled())
				{
					String albumId = (String)m_album.get("id");
					Bitmap cached = null;
					synchronized (ALBUM_THUMBNAIL_STATE_LOCK)
					{
						String randomFilename = SDKHelper.getSessionString(m_activity, albumId + "RANDOM");
						File f = randomFilename == null ? null : new File(randomFilename);
						boolean haveAbsoluteFile = f != null && f.isAbsolute() && f.length() != 0;
						if (haveAbsoluteFile)
							cached = m_bravazo.checkAlbumCache(albumId);
						if (!haveAbsoluteFile)
						{
							m_bravazo.removeAlbumCache(albumId);
							if (m_exception == null && PreferenceManager.getDefaultSharedPreferences(m_activity).getBoolean("folderThumbnail", true))
							{
								SDKHelper.setSessionString(m_activity, albumId + "RANDOM", "FOLDER");
							}
						}
					}
					// A cached bitmap, found only when a non-empty remembered file exists, is
					// shown rounded in preference to the folder icon.
					if (cached != null)
						m_view.setImageBitmap(Bravazo.getRoundedCornerBitmap(m_activity, cached));
					else
						m_view.setImageResource(R.drawable.folder);
				}
				else
					m_view.setImageBitmap(Bravazo.getRoundedCornerBitmap(m_activity, b));
			}
		}
		catch (Throwable t)
		{
			// Any failure while updating the view is logged and swallowed.
			Bravazo.log("", t);
		}
	}
}
