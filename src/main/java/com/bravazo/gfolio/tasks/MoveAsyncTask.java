/*
 * Moves or copies a set of photos into a target album on a background thread, then reloads the
 * target album and closes the calling activity with a success result. doInBackground holds a
 * partial wake lock for the loop, plus a Wi-Fi lock when the active network is Wi-Fi, and updates
 * the shared progress dialog on the UI thread before each photo. Both locks are released in its
 * finally block. Failures are stored in m_exception rather than thrown, so onPostExecute decides
 * on the UI thread whether to show an error dialog or finish.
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
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.SnapImageOperations;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SharedConstants;

public class MoveAsyncTask extends CustomAsyncTask<Object, Void, Object>
{
	private Activity					m_activity		= null;
	private Bravazo					m_bravazo		= null;
	/**
	 * 1-based index of the photo being processed, used for the "n of total" progress text.
	 */
	private int						m_count			= 1;
	private SnapAlbum					m_original		= null;
	private SnapAlbum					m_target		= null;
	private SnapImage[]				m_images		= null;
	/**
	 * Written on the worker thread and read in onPostExecute; null means every photo was handled.
	 */
	private UserException				m_exception		= null;
	private boolean m_copy = false;
	private MaterialDialog	m_progress = null;
	private WifiManager.WifiLock					m_wifiLock		= null;
	private PowerManager.WakeLock					m_wakeLock		= null;

	public MoveAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum original, SnapAlbum target, SnapImage[] images, MaterialDialog progress, boolean copy)
	{
		m_activity = activity;
		m_bravazo = bravazo;
		m_original = original;
		m_target = target;
		m_images = images;
		m_progress = progress;
		m_copy = copy;
	}

	@Override
	protected Object doInBackground(Object... parameters)
	{
		try
		{
			// Cancellation is checked only here; once the loop starts, all photos are processed.
			if (isCancelled())
				return null;
			
			try
			{
	    		PowerManager pm = (PowerManager) m_activity.getSystemService(Context.POWER_SERVICE);
				// A partial wake lock keeps the CPU running if the screen turns off mid-transfer.
				m_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName() + "WakeLock");
				if (!m_wakeLock.isHeld())
				{
					m_wakeLock.acquire();
					Bravazo.log("acquired wake lock");
				}

	    		// The Wi-Fi lock is taken only when the active network is Wi-Fi, so mobile-data
	    		// transfers run with the wake lock alone.
	    		if (m_wifiLock == null || !m_wifiLock.isHeld())
	    		{
	    			ConnectivityManager connManager = (ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    			NetworkInfo info = connManager.getActiveNetworkInfo();
	    			if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI)
	    			{
	    				// A failure to get the Wi-Fi lock is logged and ignored so the transfer
	    				// still proceeds; the outer catch likewise lets the loop run without a
	    				// wake lock.
	    				try
						{
							WifiManager wifiManager = (WifiManager) m_activity.getSystemService(Context.WIFI_SERVICE);
							m_wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, this.getClass().getName() + "WifiLock");
							if (!m_wifiLock.isHeld())
							{
								m_wifiLock.acquire();		
								Bravazo.log("acquired wifi lock");
							}
						}
						catch (Throwable tx)
						{
							Bravazo.log("unable to get wifi lock");
						}
	    			}
	    		}
			}
			catch (Throwable tx)
			{
				Bravazo.log("unable to get wake lock");
			}

			m_count = 1;
			for (SnapImage image : m_images)
			{
				// The counter is copied into a final local because the Runnable runs later on the
				// UI thread, by which time m_count may have advanced; for 3 photos the dialog
				// shows 1 of 3, 2 of 3, then 3 of 3.
				final int count = m_count;
				m_activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (m_copy)
							m_progress.setContent("Copying photo "+count+" of "+m_images.length+"...");
						else
							m_progress.setContent("Moving photo "+count+" of "+m_images.length+"...");
					}
				});
	
				// Each photo is addressed by its own id and the target album's id. A UserException
				// here ends the loop, and photos before it stay moved or copied.
				if (m_copy)
					SnapImageOperations.copy(m_activity, m_bravazo.getAccount(), (String)m_target.get("id"), (String)image.get("id"), image);
				else
					SnapImageOperations.move(m_activity, m_bravazo.getAccount(), (String)m_target.get("id"), (String)image.get("id"), image);
				m_count++;
			}
			
			// Reloads the target album's image list from offset 0 with refresh set, so it reflects
			// the new contents before the activity finishes.
			m_bravazo.getImages(m_activity, m_target, 0, true, null);
		}
		catch (UserException tx)
		{
			// A UserException keeps its own user-facing text; any other throwable becomes a
			// generic unexpected-error UserException with the original kept as its cause for debug
			// text.
			m_exception = tx;
		}
		catch (Throwable tx)
		{
			Bravazo.log("Exception happend during getAlbumsAsyncTask", tx);
			m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(tx);
		}
		finally
		{
			// Locks are released whether or not the loop failed, and each field is nulled after
			// release.
			try
			{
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
			catch (Throwable tx)
			{
				Bravazo.log("unable to release wifi lock");
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object object)
	{
		((IProgress) m_activity).stopProgress();

		// The progress indicator is stopped first so it disappears even when the task was
		// cancelled.
		if (isCancelled())
			return;
		
		if (m_exception != null)
		{
			// Prefers a message PhotoUtils derives from the exception. Otherwise it falls back to
			// the resource text, with debug text taken from the cause: localized message, then
			// message, then toString.
			String message = PhotoUtils.exceptionMessage(m_activity, m_exception, null);
			if (message != null)
				SharedConstants.okDialog(m_activity, m_activity.getResources().getString(R.string.dialog_error), message);
			else
			{
				String debug = null;
				if (m_exception.getCause() != null)
				{
					debug = m_exception.getCause().getLocalizedMessage();
					if (debug == null)
					{
						debug = m_exception.getCause().getMessage();
						if (debug == null)
							debug = m_exception.getCause().toString();
					}
				}
				Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText(), debug);
			}
			return;
		}
		
		if (!isCancelled())
		{
			// On success a refreshing notice is shown and the activity finishes with RESULT_OK so
			// its caller can reload.
			Constants.showError(m_activity, R.string.message_refreshing, Constants.DURATION_ERROR);
			m_activity.setResult(Activity.RESULT_OK);
			m_activity.finish();
		}
	}
}
