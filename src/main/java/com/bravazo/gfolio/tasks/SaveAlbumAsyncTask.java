package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.IProgress;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.operations.SnapBasicOperations;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.ReviewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves every photo and video of one album (or folder item) into the folder m_dir, one after
 * another on this task's thread, with "n of total" progress. Subfolders are not entered. m_dir is
 * a folder of the download directory; from Android 10 the files go to DCIM/<its name>, as
 * GetImageSaveAsyncTask does. Cancelling stops before the next item.
 */
public class SaveAlbumAsyncTask extends CustomAsyncTask<Object, Void, Object>
{
	private Activity 				m_activity;
	private Bravazo 				m_bravazo;
	private SnapAlbum 				m_album;
	private File 					m_dir;
	private MaterialDialog 			m_progress;
	private int 					m_count = 1;
	private UserException 			m_exception = null;
	private WifiManager.WifiLock 	m_wifiLock = null;
	private PowerManager.WakeLock 	m_wakeLock = null;

	/**
	 * album may be a SnapAlbum or a folder item of a listing.
	 */
	public SaveAlbumAsyncTask(Activity activity, Bravazo bravazo, SnapImage album, File dir, MaterialDialog progress)
	{
		m_activity = activity;
		m_bravazo = bravazo;
		m_album = album instanceof SnapAlbum ? (SnapAlbum) album : album.toAlbum();
		m_dir = dir;
		m_progress = progress;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		try
		{
			if (isCancelled())
				return null;
			acquireLocks();
			if (!PhotoUtils.isNetwork(m_album.m_data) && !PhotoUtils.isLocalType(m_album.m_data))
				SnapBasicOperations.login(m_activity, m_bravazo.getAccount());

			final List<SnapImage> images = new ArrayList<SnapImage>();
			for (SnapImage image : m_bravazo.getImages(m_activity, m_album, 0, false, null))
			{
				if (!"folder".equals(image.get("type")))
					images.add(image);
			}
			m_count = 1;
			for (SnapImage image : images)
			{
				if (isCancelled())
					break;
				final int count = m_count;
				m_activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						m_progress.setContent("Downloading " + count + " of " + images.size() + "...");
					}
				});
				// Run inline, so the items are saved strictly in order and the subtask's
				// onPostExecute never runs.
				new GetImageSaveAsyncTask(m_activity, m_bravazo, m_album, image, "image", m_dir.getName()).doInBackground();
				m_count++;
			}
		}
		catch (UserException e)
		{
			m_exception = e;
		}
		catch (Throwable e)
		{
			Bravazo.log("Exception happened during SaveAlbumAsyncTask", e);
			m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(e);
		}
		finally
		{
			releaseLocks();
		}
		return null;
	}

	/**
	 * A partial wake lock keeps the CPU running with the screen off; the Wi-Fi lock is only taken
	 * while connected over Wi-Fi. Failing to get either does not stop the save.
	 */
	private void acquireLocks()
	{
		try
		{
			PowerManager pm = (PowerManager) m_activity.getSystemService(Context.POWER_SERVICE);
			m_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName() + "WakeLock");
			m_wakeLock.acquire();
			ConnectivityManager cm = (ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI)
			{
				WifiManager wm = (WifiManager) m_activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				m_wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, getClass().getName() + "WifiLock");
				m_wifiLock.acquire();
			}
		}
		catch (Throwable t)
		{
			Bravazo.log("unable to get wake or wifi lock");
		}
	}

	private void releaseLocks()
	{
		try
		{
			if (m_wakeLock != null && m_wakeLock.isHeld())
				m_wakeLock.release();
			if (m_wifiLock != null && m_wifiLock.isHeld())
				m_wifiLock.release();
		}
		catch (Throwable t)
		{
			Bravazo.log("unable to release wake or wifi lock");
		}
		m_wakeLock = null;
		m_wifiLock = null;
	}

	@Override
	protected void onPostExecute(Object result)
	{
		((IProgress)m_activity).stopProgress();
		if (!isCancelled())
		{
			if (m_exception != null)
				errorDialog(m_activity, m_exception);
			else
			{
				Constants.showError(m_activity, R.string.saved, Constants.DURATION_ERROR);
				ReviewUtils.savePhotos(m_activity, SDKHelper.isTV(m_activity), Constants.AMAZON_STORE, ReviewUtils.score(m_activity));
			}
		}
	}
}
