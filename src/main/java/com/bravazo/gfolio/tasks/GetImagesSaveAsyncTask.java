/*
 * Downloads every image in a list from one album and saves it, running on a background thread.
 * While it runs it holds a partial wake lock, and a wifi lock when the active network is wifi.
 * doInBackground takes the locks and logs in, unless PhotoUtils.isNetwork accepts the album.
 * postLogin then saves each image in turn by running a per-image save task synchronously, and
 * posts "Downloading n of N" text to the dialog on the UI thread. Errors are kept in m_exception
 * instead of being thrown, and the finally block releases both locks. onPostExecute stops the
 * activity's progress, then shows an error dialog or, on success, calls ReviewUtils.savePhotos.
 */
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
import com.bravazo.gfolio.operations.SnapBasicOperations;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.ReviewUtils;
import com.bravazo.sharedlibrary.SharedConstants;

import java.util.List;

public class GetImagesSaveAsyncTask extends CustomAsyncTask<Object, Void, Object>
{
	private List<SnapImage> 		mImages;
	private Bravazo 				m_bravazo;
	private Activity 				m_activity;
	private MaterialDialog 			m_progress;
	/**
	 * 1-based index of the image being saved; postLogin resets it to 1, so a rerun after re-login
	 * counts from the first image again.
	 */
	private int 					m_count = 1;
	private SnapAlbum 				m_album;
	/**
	 * Written on the background thread and read in onPostExecute on the UI thread; null there
	 * means the run succeeded.
	 */
	private UserException 			m_exception = null;
	private WifiManager.WifiLock 	m_wifiLock = null;
	private PowerManager.WakeLock 	m_wakeLock = null;

	public GetImagesSaveAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album, List<SnapImage> images, MaterialDialog progress)
	{
		super();
		m_activity = activity;
		m_bravazo = bravazo;
		m_progress = progress;
		m_album = album;
		mImages = images;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		try
		{
			// Cancellation is checked only here, before any lock or download; the loop in
			// postLogin does not check it.
			if (isCancelled()) return null;
			try
			{
				PowerManager pm = (PowerManager) m_activity.getSystemService(Context.POWER_SERVICE);
				// A partial wake lock keeps the CPU running with the screen off; its tag is built
				// from the class name.
				m_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName() + "WakeLock");
				if (!m_wakeLock.isHeld())
				{
					m_wakeLock.acquire();
					Bravazo.log("acquired wake lock");
				}
				// the wifi lock is only taken while connected over wifi
				if (m_wifiLock == null || !m_wifiLock.isHeld())
				{
					ConnectivityManager cm = (ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo info = cm.getActiveNetworkInfo();
					if (info != null)
					{
						try
						{
							if (info.getType() == ConnectivityManager.TYPE_WIFI)
							{
								WifiManager wm = (WifiManager) m_activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
								m_wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, getClass().getName() + "WifiLock");
								if (!m_wifiLock.isHeld())
								{
									m_wifiLock.acquire();
									Bravazo.log("acquired wifi lock");
								}
							}
						}
						catch(Throwable e)
						{
							Bravazo.log("unable to get wifi lock");
						}
					}
				}
			}
			catch(Throwable e)
			{
				Bravazo.log("unable to get wake lock");
			}
			// make sure we're logged in
			try
			{
				// Albums that PhotoUtils.isNetwork accepts skip the login, but postLogin still
				// runs for them.
				if (!PhotoUtils.isNetwork(m_album.m_data))
				{
					SnapBasicOperations.login(m_activity, m_bravazo.getAccount());
				}
				postLogin();
			}
			catch(UserException e)
			{
				// An invalid-session error gets one retry: the stored session time is deleted,
				// login runs again and postLogin restarts from the first image. A second failure
				// goes to the outer catch.
				if (e.getResourceText() == R.string.error_invalidsession)
				{
					SDKHelper.deleteSessionTime(m_activity);
					SnapBasicOperations.login(m_activity, m_bravazo.getAccount());
					postLogin();
				}
				else throw e;
			}
		}
		catch(UserException e)
		{
			m_exception = e;
		}
		catch(Throwable e)
		{
			// Any non-UserException failure is wrapped as error_unexpected, and the original is
			// kept as the cause for logging.
			Bravazo.log("Exception happend during getAlbumsAsyncTask", e);
			m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(e);
		}
		finally
		{
			try
			{
				// Runs on every path, including errors and the early cancel return. A failure
				// while releasing is only logged, so it cannot replace m_exception.
				if (m_wakeLock != null)
				{
					m_wakeLock.release();
					m_wakeLock = null;
				}
				if (m_wifiLock != null)
				{
					m_wifiLock.release();
					m_wifiLock = null;
				}
			}
			catch(Throwable t)
			{
				Bravazo.log("unable to release wifi lock");
			}
		}
		return null;
	}

	private void postLogin() throws UserException
	{
		m_count = 1;
		// Slashes in the album title become spaces, e.g. "Trips/Summer" -> "Trips Summer", so the
		// folder name holds no path separator.
		final String folderName = ((String)m_album.get("title")).replace("/", " ");
		try
		{
			final List<SnapImage> refs = mImages;
			for(int i=0; i<refs.size(); i++)
			{
				final SnapImage image = refs.get(i);
				// The count is copied into a final local because the Runnable runs later on the UI
				// thread, when m_count may already be higher. With 3 images it shows "Downloading
				// 1 of 3..." first.
				final int count = m_count;
				m_activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						m_progress.setContent("Downloading " + count + " of " + refs.size() + "...");
					}
				});
				// doInBackground is called directly, not through execute, so each image is saved
				// on this thread before the next one starts.
				new GetImageSaveAsyncTask(m_activity, m_bravazo, m_album, image, "image", folderName).doInBackground();
				m_count++;
			}
		}
		catch(Throwable t)
		{
			Bravazo.log("", t);
			// Every failure inside the loop, including a UserException from one image, becomes
			// error_json. The invalid-session retry in doInBackground therefore reacts only to the
			// login call.
			throw new UserException(R.string.error_json);
		}
	}
	
	@Override
	protected void onPostExecute(Object result)
	{
		((IProgress)m_activity).stopProgress();

		if (!isCancelled())
		{
			if (m_exception != null)
			{
				// Prefers the text from PhotoUtils.exceptionMessage and falls back to the
				// exception's own string resource when that returns null.
				String message = PhotoUtils.exceptionMessage(m_activity, m_exception, null);
			    if (message != null) SharedConstants.okDialog(m_activity, m_activity.getResources().getString(R.string.dialog_error), message);
			    else Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
			}
			else
			{
				if (isCancelled() == false)
				{
					// On success, passes ReviewUtils the TV flag, the store constant and the
					// current score.
					ReviewUtils.savePhotos(m_activity, SDKHelper.isTV(m_activity), Constants.AMAZON_STORE, ReviewUtils.score(m_activity));
				}
			}
		}
	}
}
