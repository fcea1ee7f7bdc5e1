package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.bravazo.gfolio.IProgress;
import com.bravazo.gfolio.IRefresh;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.ThumbnailActivity;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.operations.SnapImageOperations;
import com.bravazo.sharedlibrary.PhotoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Renames one folder: a Drive folder through the Drive API, or a folder on the device. On Android
 * 11 and later the device folder's media rows are moved to the new name through MediaStore, which
 * needs the user's consent first: the system request is started for result 781, and the folder
 * waits in the static mPendingImage until renamePendingImage carries the rename out.
 */
public class RenameAsyncTask extends CustomAsyncTask<Object, Void, Object>
{
	private static final int REQUEST_CONSENT = 781;

	private Activity		m_activity;
	private Bravazo			m_bravazo;
	private SnapImage		mImage;
	private String			mTitle;
	private boolean			mConsented;
	private UserException	m_exception = null;
	private PendingIntent	mConsentRequest = null;

	/**
	 * Static, so it outlives this task. It holds at most one folder.
	 */
	static private SnapImage	mPendingImage;
	static private String		mPendingTitle;

	public RenameAsyncTask(Activity activity, Bravazo bravazo, SnapImage image, String title)
	{
		this(activity, bravazo, image, title, false);
	}

	private RenameAsyncTask(Activity activity, Bravazo bravazo, SnapImage image, String title, boolean consented)
	{
		m_activity = activity;
		m_bravazo = bravazo;
		mImage = image;
		mTitle = title;
		mConsented = consented;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		try
		{
			if (!isCancelled())
			{
				if (PhotoUtils.isLocalType(mImage.m_data))
					renameLocal();
				else
					SnapImageOperations.rename(m_activity, m_bravazo.getAccount(), (String) mImage.get("id"), mTitle);
			}
		}
		catch (UserException e)
		{
			m_exception = e;
		}
		catch (Throwable t)
		{
			Bravazo.log("", t);
			m_exception = new UserException(R.string.error_unexpected, t);
		}
		return null;
	}

	/**
	 * The folder is the item's parent path; the new folder keeps the same parent.
	 */
	private void renameLocal() throws Exception
	{
		File folder = new File((String) mImage.get(PhotoUtils.getPROP_PARENTPATH()));
		File target = new File(folder.getParentFile(), mTitle);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
		{
			if (!folder.renameTo(target))
				throw new UserException(R.string.error_unexpected);
			String[] names = target.list();
			if (names != null)
			{
				String[] paths = new String[names.length];
				for (int i = 0; i < names.length; i++)
					paths[i] = new File(target, names[i]).getAbsolutePath();
				MediaScannerConnection.scanFile(m_activity, paths, null, null);
			}
		}
		else
		{
			ContentResolver cr = m_activity.getContentResolver();
			Uri files = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
			List<Uri> uris = new ArrayList<Uri>();
			Cursor cursor = cr.query(files, new String[] { MediaStore.MediaColumns._ID }, MediaStore.MediaColumns.RELATIVE_PATH + "=?", new String[] { relativePath(folder) }, null);
			if (cursor != null)
			{
				try
				{
					while (cursor.moveToNext())
						uris.add(ContentUris.withAppendedId(files, cursor.getLong(0)));
				}
				finally
				{
					cursor.close();
				}
			}
			if (uris.isEmpty() && !folder.renameTo(target))
				throw new UserException(R.string.error_unexpected);
			if (!mConsented && uris.size() > 0)
			{
				// The rows are changed only after the user agrees; onPostExecute asks.
				mConsentRequest = MediaStore.createWriteRequest(cr, uris);
				return;
			}
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath(target));
			for (Uri uri : uris)
				cr.update(uri, values, null, null);
		}
		mImage.put(PhotoUtils.getPROP_PARENTPATH(), target.getAbsolutePath());
	}

	/**
	 * MediaStore's form of a folder path: relative to the shared storage root, with a trailing
	 * slash, e.g. "DCIM/Trips/".
	 */
	private static String relativePath(File folder) throws UserException
	{
		String root = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
		String path = folder.getAbsolutePath();
		if (!path.startsWith(root))
			throw new UserException(R.string.error_unexpected);
		return path.substring(root.length()) + File.separator;
	}

	@Override
	protected void onPostExecute(Object result)
	{
		((IProgress) m_activity).stopProgress();
		if (isCancelled())
			return;
		if (m_exception != null)
		{
			errorDialog(m_activity, m_exception);
			return;
		}
		if (mConsentRequest != null)
		{
			mPendingImage = mImage;
			mPendingTitle = mTitle;
			try
			{
				m_activity.startIntentSenderForResult(mConsentRequest.getIntentSender(), REQUEST_CONSENT, null, 0, 0, 0);
			}
			catch (Throwable t)
			{
				Bravazo.log("", t);
				clearPendingImage();
			}
			return;
		}
		mImage.put("title", mTitle);
		mImage.put("name", mTitle);
		if (m_activity instanceof ThumbnailActivity)
			((ThumbnailActivity) m_activity).onRenameComplete(mImage);
		else if (m_activity instanceof IRefresh)
			((IRefresh) m_activity).refresh();
	}

	/**
	 * Carries out the rename the user has just agreed to.
	 */
	static public void renamePendingImage(Activity activity, Bravazo bravazo)
	{
		if (mPendingImage != null)
		{
			SnapImage image = mPendingImage;
			String title = mPendingTitle;
			clearPendingImage();
			new RenameAsyncTask(activity, bravazo, image, title, true).execute();
		}
	}

	static public boolean hasPendingImage()
	{
		return mPendingImage != null;
	}

	static public void clearPendingImage()
	{
		mPendingImage = null;
		mPendingTitle = null;
	}
}
