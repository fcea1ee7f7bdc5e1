/*
 * Runs the app's background transfer work as an Android service: an "auto offline" pass that
 * downloads thumbnails and full photos of the account's folders into local storage and also
 * auto-uploads new camera files, plus a manual upload queue fed by intents. Power broadcasts,
 * start intents and file observers drive powerOn and powerOff; powerOn schedules a StartSync timer
 * task whose sync() calls autoUpload() and then offline(). Manual uploads arrive through
 * checkUploadData(), which schedules UploadSync to drain m_uploads in upload(), while bound
 * clients read and cancel the queue through MyServiceBinder and get listener callbacks. Work runs
 * on Timer threads and shares the cancel flags, the wake and WiFi locks and m_lastMessage, whose
 * changes are announced through downloadsChanged(). Progress totals and the sync time go to shared
 * preferences; upload history, failure tiers and failed manual uploads go to private files.
 */
package com.bravazo.gfolio;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapCollection;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.data.UploadData;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.http.HttpHelpers;
import com.bravazo.gfolio.operations.SnapUploadOperations;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SharedConstants;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements ICancellable so the static autoUpload, offline, count and delete routines can poll
 * this instance between files. A bound client gets MyServiceBinder, while start intents carry
 * their commands as boolean extras that onStart dispatches.
 */
public class SyncService extends Service implements ICancellable {
	/**
	 * Set at the end of every start() call; start() reads it only to schedule the search-cache
	 * cleanup on the first call when neither sync nor auto upload is allowed.
	 */
	private boolean					m_active			= false;
	/**
	 * Guards the one-time receiver registration and battery probe in start(); onDestroy clears it
	 * so a new instance registers again.
	 */
	private boolean					m_started			= false;
	/**
	 * Raised by shutdown() and onDestroy() so a running sync or offline pass stops at its next
	 * isCancelled() check; resetCancel() clears it at the start of sync() and of InstantUpload.
	 */
	private boolean					m_cancel			= false;
	/**
	 * Set by powerOn(force); sync() skips its WiFi check when it is true and then clears it, so
	 * only the first run after a forced start bypasses the check.
	 */
	private boolean					m_force				= false;
	private BroadcastReceiver		m_powerOnReceiver	= null;
	private BroadcastReceiver		m_powerOffReceiver	= null;
	/**
	 * Non-null from the moment powerOn schedules a sync until sync or offline clears it on an exit
	 * path; isRunning() reports this field, not whether sync() is executing, which is what
	 * mRunning tracks.
	 */
	private StartSync				m_startTimer		= null;
	private SearchDelete			m_searchTimer		= null;
	/**
	 * Holds the failure of the previous run; sync() logs it and clears it before starting the next
	 * one.
	 */
	private Throwable				m_exception			= null;
	private WifiLock				m_wifiLock			= null;
	private WakeLock				m_wakeLock			= null;
	/**
	 * Status text returned by getLastStatus(); changes are followed by downloadsChanged() so a
	 * bound listener can re-read it.
	 */
	private String					m_lastMessage		= "Connect power to start auto offline";
	private List<FileObserver>		m_fileObservers		= null;
	/**
	 * Manual upload queue, also used as the monitor shared by the binder methods, checkUploadData
	 * and the upload loop. It stays null until an intent brings uploads or onCreate restores
	 * persisted failures, and upload() replaces it with the failed entries when the queue drains.
	 */
	private List<UploadData>		m_uploads			= null;
	/**
	 * Listeners keyed by UploadData.m_url; a new empty map replaces it when the upload loop ends,
	 * on onDestroy, or when a client calls clear().
	 */
	private Map<String, UploadListener>		m_uploadListeners	= new HashMap<String, UploadListener>();
	private MyServiceBinder			m_serviceBinder		= new MyServiceBinder();
	private UploadServiceListener m_uploadServiceListener = null;
    private DownloadServiceListener m_downloadServiceListener = null;
    /**
     * Non-null while an UploadSync is scheduled or running. checkUploadData schedules a new task
     * only when it is null, and upload() clears it on its exit paths so the next batch can be
     * scheduled.
     */
    private UploadSync              m_uploadTask        = null;
    /**
     * Raised by the binder's cancel() and by onDestroy(); upload() checks it before starting and
     * between entries. checkUploadData lowers it again when new uploads arrive.
     */
    private boolean                 m_cancelUploads     = false;
    private NotificationManager 	m_notificationManager;
	/**
	 * Notification ids: SYNC for the ongoing auto offline notification, UPLOADING for manual
	 * upload progress, FINISHED for the upload failure summary, which is cancelled before either
	 * of the others is posted.
	 */
	private static final int	SYNC				= 653;
	private static final int	UPLOADING			= 654;
	private static final int	FINISHED			= 655;

    /**
     * True while the body of sync() runs; a second call meanwhile returns without doing anything,
     * and StartSync releases the locks itself only when no sync is running.
     */
    boolean mRunning;
	/**
	 * Reflection handles for startForeground and stopForeground looked up in onCreate; both are
	 * set to null when the lookup throws NoSuchMethodException.
	 */
	private Method mStartForeground;
	private Method mStopForeground;
	private static final Class[] mStartForegroundSignature = new Class[]  { int.class, Notification.class };
	private static final Class[] mStopForegroundSignature = new Class[]  { boolean.class };
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];

	/**
	 * Preference key prefixes; commitCounts appends the current user id so each account keeps its
	 * own sync date and totals, and powerOn reads SYNC_DATE under the same combined key.
	 */
	public static final String	SYNC_DATE			= "SyncDate";
	public static final String	SYNC_ALBUMS			= "SyncAlbums";
	public static final String	SYNC_THUMBNAILS		= "SyncThumbnails";
	public static final String	SYNC_PRINTS			= "SyncPrints";
	public static final String	SYNC_THUMBSIZE		= "SyncThumbSize";
	public static final String	SYNC_PRINTSIZE		= "SyncPrintSize";

	/**
	 * Totals filled by count() for a folder excluded from download: files whose name contains
	 * "-Ti" after its first character count as thumbnails, all other files as photos.
	 */
	static class Counter {
		int	thumbnails	= 0;
		int	photos		= 0;
		long thumbnailSizes = 0;
		long photoSizes = 0;
	}

	/**
	 * This is a wrapper around the new startForeground method, using the older
	 * APIs if it is not available.
	 */
	void startForegroundCompat(int id, Notification notification, boolean upload) {
        startForegroundCompat(m_notificationManager, this, id, notification, upload);
    }

    /**
     * On Android N and later the notification is handed to a separate foreground service,
     * UploadForegroundService for uploads and ForegroundService otherwise, unless
     * SyncWorker.api31() is true, in which case it is only posted. Below N the context is cast to
     * Service, so callers there must pass a service. The final notify posts under the same id in
     * every branch, which is how repeated calls replace the text of a notification already
     * showing.
     */
    public static void startForegroundCompat(NotificationManager manager, Context context, int id, Notification notification, boolean upload) {
        // Android N and later run a separate foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!SyncWorker.api31()) {
                if (upload) {
                    UploadForegroundService.startService(context, id, notification);
                } else {
                    ForegroundService.startService(context, id, notification);
                }
            }
        }
        else {
            // Fall back on the old API.
            ((Service) context).startForeground(id, notification);
            manager.notify(id, notification);

        }
        manager.notify(id, notification);
    }

	/**
	 * This is a wrapper around the new stopForeground method, using the older
	 * APIs if it is not available.
	 */
	void stopForegroundCompat(int id, boolean upload) {
        // Waits one second on the calling thread before the notification is taken down; onDestroy
        // calls this twice, so it blocks for about two seconds.
        try {
            Thread.sleep(1000);
        } catch (Throwable e) {}
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // When SyncWorker.api31() is true no separate foreground service was started, so all
            // of this app's notifications are cancelled instead, the FINISHED summary included;
            // the id and upload flag are not used on this path.
            if (SyncWorker.api31()) {
                m_notificationManager.cancelAll();
            }
            else {
                if (upload) {
                    UploadForegroundService.stopService();
                } else {
                    ForegroundService.stopService();
                }
            }
        }
        else {
            // Fall back on the old API.
            stopForeground(true);
        }
	}

	/**
	 * Returns the message unchanged only when upload is true and the build flag tested first is
	 * false; in every other case the phrase "download and upload" is replaced by "download".
	 */
	public static String correctMessage(boolean upload, String message) {
		if (!Constants.AMAZON) {
			if (upload)
				return message;
			return message.replace("download and upload", "download");
		}
		return message.replace("download and upload", "download");
	}

    /**
     * Tells the bound download listener, if one is set, to re-read state such as getLastStatus().
     */
    public void downloadsChanged() {
        if (m_downloadServiceListener != null)
            m_downloadServiceListener.downloadsChanged();
    }

    /**
     * Binder returned by onBind. Its methods change the same queue and listener fields that the
     * upload loop uses on its Timer thread, which is why queue edits lock m_uploads and status
     * edits lock the entry itself.
     */
    public class MyServiceBinder extends Binder implements SyncServiceBinder {
		@Override
		public List<UploadData> getUploadData() {
			// Hands back a snapshot copy, empty when no queue exists yet, so callers can iterate
			// while the loop keeps working on the live list.
			return m_uploads == null ? new ArrayList<UploadData>() : new ArrayList<UploadData>(m_uploads);
		}

		@Override
		public void setListener(UploadData uploadData, UploadListener uploadListener) {
			// One listener per URL; a second call for the same m_url replaces the first. upload()
			// calls it before and after each attempt on that entry.
			m_uploadListeners.put(uploadData.m_url, uploadListener);
		}

		@Override
		public void cancel(UploadData uploadData) {
			// STATE_STOP marks the entry cancelled. upload() checks it under the same lock before starting
			// the entry.
			synchronized (uploadData) {
				uploadData.m_status = UploadData.STATE_STOP;
			}
            // The entry is dropped from the list only when no upload task exists; while the loop
            // runs it addresses entries by index, so removing one would shift the entries not yet
            // processed.
            synchronized (m_uploads) {
                if (m_uploadTask == null)
                    m_uploads.remove(uploadData);
            }
			if (m_uploadServiceListener != null)
				m_uploadServiceListener.uploadsChanged();
		}

		@Override
		public void setUploadServiceListener(UploadServiceListener uploadServiceListener) {
			m_uploadServiceListener = uploadServiceListener;
		}

		/**
		 * Entries with status STATE_COMPLETE are dropped. All others are kept with status
		 * STATE_FAILED, so they appear as failures. A running upload loop stops at its next check
		 * of m_cancelUploads.
		 */
		@Override
		public void cancel() {
			m_cancelUploads = true;
            if (m_uploads != null) synchronized (m_uploads) {
                List<UploadData> uploads = new ArrayList<UploadData>();
                for (UploadData ud : m_uploads) {
                    if (ud.m_status != UploadData.STATE_COMPLETE) {
                        ud.m_status = UploadData.STATE_FAILED;
                        uploads.add(ud);
                    }
                }
                m_uploads = uploads;
            }
			if (m_uploadServiceListener != null)
				m_uploadServiceListener.uploadsChanged();
		}

		@Override
		public void clear() {
			// Detaches the upload service listener and discards every per-URL listener; the queue
			// itself is left as it is.
			m_uploadServiceListener = null;
			m_uploadListeners = new HashMap<String, UploadListener>();
		}

        @Override
        public void setDownloadServiceListener(DownloadServiceListener downloadServiceListener) {
			m_downloadServiceListener = downloadServiceListener;
        }

        @Override
        public void removeDownloadServiceListener() {
			m_downloadServiceListener = null;
        }

        @Override
		public boolean isRunning() {
			// Reports whether a sync is scheduled or in progress, judged by m_startTimer alone.
			return m_startTimer != null;
		}

		@Override
		public String getLastStatus() {
			return m_lastMessage;
		}

	}

	@Override
	public boolean isCancelled() {
		// Also true whenever the system property "flickcancel" is set to any value, which lets
		// code outside this instance stop a run in the same process; resetCancel() removes the
		// property.
		return m_cancel || System.getProperty("flickcancel") != null;
	}

	@Override
	public void resetCancel() {
		m_cancel = false;
		System.getProperties().remove("flickcancel");
	}

	/**
	 * Before Android N, sets an inexact repeating RTC_WAKEUP alarm that restarts this service with
	 * the "schedule" extra two minutes from now and then about once a day; onStart then starts a
	 * sync if the device is charging. The matching pending intent is cancelled first, so repeated
	 * calls keep one alarm. From N on the method does nothing.
	 */
	public static void schedule(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			Bravazo.log("Scheduling syncservice");
			Intent intent = new Intent();
			intent.setClass(context, SyncService.class);
			intent.putExtra("schedule", true);
			PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0 | PendingIntent.FLAG_CANCEL_CURRENT | SDKHelper.getImmutable());
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
			Bravazo.log("Scheduling syncservice - canceled pending, next run at: " + (System.currentTimeMillis() + AlarmManager.INTERVAL_DAY));
			alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * 60 * 2, AlarmManager.INTERVAL_DAY, pendingIntent);
		}
	}

	/**
	 * Restores manual uploads that failed in an earlier process so getUploadData() lists them,
	 * then runs start() to set up observers and power receivers.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
        SelectAlbumActivity.checkLogging(this);
		m_notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		try {
			mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
			mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
		} catch (NoSuchMethodException e) {
			Bravazo.log("", e);
			mStartForeground = mStopForeground = null;
		}
		List<UploadData> uploads = readManualUploadFailures(this);
		if (uploads != null && uploads.size() > 0)
			m_uploads = uploads;
		start();
	}

	/**
	 * Ignores the intent unless a saved account can be restored. Queued upload data is taken
	 * first, then one command extra is acted on, checked in the order shown: with both "poweron"
	 * and "poweroff" set, only powerOn runs. "instantupload" returns before start(); the other
	 * paths after the account check end in start(), which refreshes observers from current
	 * preferences.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		Account account = null;
		try {
			account = Account.restore(SyncService.this);
		} catch (Throwable e) {
			Bravazo.log("Error opening account file:");
			return;
		}
		// if someone's not logged in, don't start.
		if (account == null)
			return;

		if (intent != null)
			checkUploadData(intent);
		if (intent != null && intent.getBooleanExtra("poweron", false))
			powerOn();
		else if (intent != null && intent.getBooleanExtra("poweroff", false))
			powerOff();
		else if (intent != null && intent.getBooleanExtra("wifioff", false))
			wifiOff();
		else if (intent != null && intent.getBooleanExtra("forceon", false))
			powerOn(true);
		else if (intent != null && intent.getBooleanExtra("forceoff", false))
			powerOff();
		else if (intent != null && intent.getBooleanExtra("instantupload", false)) {
			Bravazo.log("SyncService...  onStart... scheduling instant upload");
			new Timer().schedule(new InstantUpload(), 8000);
			return;
		} else if (intent != null && intent.getBooleanExtra("schedule", false)) {
			// Registering a null receiver for the sticky battery broadcast returns its last value
			// without subscribing; EXTRA_PLUGGED is 0 when the device is not on external power.
			Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			// Are we charging / charged?
			int plugged = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) : 0;
			boolean charging = plugged > 0;

			if (charging) {
				powerOn();
			}
		}
		start();
	}

	/**
	 * Watches one directory and, recursively, its visible subdirectories, since a FileObserver
	 * covers a single directory. Paths containing "/." are skipped along with everything below
	 * them, so hidden folders are not watched.
	 */
	private void createFileObservers(List<FileObserver> fileObservers, String name) {
		if (name != null && name.indexOf("/.") == -1) {
			Bravazo.log("registering FileObserver on: " + name);
			FileObserver fileObserver = new FileObserver(name,
			        FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO) {

				@Override
				public void onEvent(int event, String path) {
					Bravazo.log("SyncService...  FileObserver... " + event + " " + path);
					// Only completed writes or moves into the folder count, and the ".probe" name
					// is ignored. A name containing a listed extension or the word "video"
					// anywhere, not only at the end, triggers an "instantupload" intent to this
					// service; onStart then waits 8 seconds before uploading.
					if ((event == FileObserver.MOVED_TO || event == FileObserver.CLOSE_WRITE) && path != null && !path.equals(".probe")) {
						String lowerPath = path.toLowerCase();
						if (lowerPath.contains(".jpg") || lowerPath.contains(".mp4") || lowerPath.contains(".3gp") || lowerPath.contains(".m4v") || lowerPath.contains("video")
						        || lowerPath.contains(".mov")) {
							Intent intent = new Intent();
							intent.setClass(SyncService.this, SyncService.class);
							intent.putExtra("instantupload", true);
							startService(intent);
						}
					}

				}
			};
			fileObserver.startWatching();
			fileObservers.add(fileObserver);
			File dir = new File(name);
			if (dir.exists() && dir.isDirectory()) {
				File files[] = dir.listFiles();
				if (files != null)
					for (File file : files) {
						if (file != null && file.isDirectory()) {
							createFileObservers(fileObservers, file.getAbsolutePath());
						}
					}
			}
		}
	}

	/**
	 * Called from onCreate and after each accepted onStart. File observers are rebuilt on every
	 * call so changes to the upload location or instant-upload settings take effect; receivers are
	 * registered only on the first call while sync or auto upload is allowed.
	 */
	public void start() {
		if (Constants.NFOLIO) {
			return;
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String userId = preferences.getString("currentUser", null);
		boolean allowed = preferences.getBoolean("synchronize", true) || preferences.getBoolean("autoupload", false);
		Bravazo.log("SyncService...  onStart... isStarted? " + m_started + " allowed? " + allowed);
		if (preferences.getBoolean("autoupload", false) && preferences.getBoolean("autouploadInstantly", false)) {
			if (m_fileObservers != null) {
				for (FileObserver observer : m_fileObservers) {
					observer.stopWatching();
				}
				m_fileObservers = null;
			}

			File uploadLocation = new File(preferences.getString("uploadLocation", Environment.getExternalStorageDirectory()
			        + "/DCIM"));
			m_fileObservers = new ArrayList<FileObserver>();
			createFileObservers(m_fileObservers, uploadLocation.getAbsolutePath());
		} else {
			if (m_fileObservers != null) {
				for (FileObserver observer : m_fileObservers) {
					observer.stopWatching();
				}
				m_fileObservers = null;
			}
		}

		if (!m_started && allowed) {
			m_started = true;
			int frequency = preferences.getInt("downloadFrequency", 0);
			// Frequency values of 4 and above also enable the daily alarm; powerOn subtracts 4 to
			// get the interval index, so 5 means alarm plus the interval from
			// Constants.getFrequency(1).
			if (frequency >= 4) {
				schedule(SyncService.this);
			}
			// On SDKHelper.VERSION 3 the sticky ACTION_BATTERY_CHANGED broadcast is followed and
			// its EXTRA_PLUGGED value chooses powerOn or powerOff; registering for a sticky
			// broadcast also delivers its current value at once. Other versions listen for power
			// connected and disconnected instead, and from Android N the connected receiver does
			// nothing.
			if (SDKHelper.VERSION == 3) {
				m_powerOnReceiver = new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {
						if (intent != null) {
							int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
							if (plugged > 0) {
								Bravazo.log("SyncService - receiving a power on... " + plugged);
								powerOn();
							} else {
								Bravazo.log("SyncService - receiving a power off... " + plugged);
								powerOff();
							}
						}
					}
				};
				IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
				registerReceiver(m_powerOnReceiver, filter);
			} else {
				m_powerOnReceiver = new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
							powerOn();
						}
					}
				};
				IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
				registerReceiver(m_powerOnReceiver, filter);
				m_powerOffReceiver = new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {
						powerOff();
					}
				};
				IntentFilter filter2 = new IntentFilter(Intent.ACTION_POWER_DISCONNECTED);
				registerReceiver(m_powerOffReceiver, filter2);
				Bravazo.log("SyncService...  Power On and Off receivers registered");
			}
			// The power-connected broadcast may have been sent before these receivers existed, so
			// a device already on external power is treated as if power had just been connected.
			Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if (batteryIntent != null) {
				Bravazo.log("SyncService - got a battery changed event...");
				int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
				if (plugged > 0) {
					Bravazo.log("SyncService - emulating a power on... " + plugged);
					powerOn();
				}
			}
		} else if (!m_active && !allowed) {
			// When neither sync nor auto upload is allowed, the first start schedules removal of
			// cached search results after 30 seconds, replacing a pending removal.
			if (m_searchTimer != null) {
				m_searchTimer.cancel();
				m_searchTimer = null;
			}
			m_searchTimer = new SearchDelete();
			Bravazo.log("service started...  deleting search cache...");
			new Timer().schedule(m_searchTimer, 30000);
		}
		m_active = true;
	}

    /**
     * Returns false only when the "wifi" preference, true by default, requires WiFi and the active
     * network is missing or not WiFi. The download loops call it before each file so a switch to
     * mobile data stops the run.
     */
    public static boolean isNetworkAllowed(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (preferences.getBoolean("wifi", true)) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			if (activeNetwork == null || activeNetwork.getType() != ConnectivityManager.TYPE_WIFI)
				return false;
		}
        return true;
    }

    private void powerOn() {
		powerOn(false);
	}

	/**
	 * Decides whether to schedule a sync and when. Unless forced it needs WiFi when required and
	 * enough time since the last completed pass, with the time check waived while auto upload is
	 * on. It then releases old locks, cancels a pending StartSync, takes a wake lock and, when
	 * WiFi was checked, a WiFi lock, and schedules a new StartSync. Each early exit sets
	 * m_lastMessage and removes the sync notification.
	 */
	public void powerOn(boolean force) {
	    if (Constants.NFOLIO)
            return;
		m_force = force;
		boolean wifiLockWanted = false;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// if require wifi is set, then only kick off timer if connection is wifi
		if (!force && preferences.getBoolean("wifi", true)) {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			if (activeNetwork == null || activeNetwork.getType() != ConnectivityManager.TYPE_WIFI) {
				Bravazo.log("SyncService - network type is not wifi...  skipping power on... ");
				m_lastMessage = "Auto offline didn't start since connection is not WIFI";
                downloadsChanged();
				stopSyncNotification(this);
				return;
			}
			// A WiFi lock is wanted only when this check ran and passed; forced runs get one later
			// in sync() if WiFi happens to be active.
			wifiLockWanted = true;
		}

		// Releases locks left from an earlier call before new ones are created, so repeated power
		// events do not pile up held locks.
		cleanupLocks();

		String userId = preferences.getString("currentUser", null);
		if (userId == null)
			userId = "";
		Bravazo.log("SyncService - power connected...  kicking off timer to kick off sync... forced=" + force);

		// Milliseconds since the last completed offline pass; SYNC_DATE is written only by
		// commitCounts with complete set, and the default 0 makes the first run look overdue.
		long time = new Date().getTime() - preferences.getLong(SYNC_DATE + userId, 0);
		
		Bravazo.log("power connected...  checking last sync..." + (time / 1000) + " seconds have passed");
		if (m_startTimer != null) {
			Bravazo.log("power connected...  m_startTimer != null, so cancelling it...");
			m_startTimer.cancel();
			m_startTimer = null;
		}
		int frequency = preferences.getInt("downloadFrequency", 0);
		if (frequency >= 4)
			frequency -= 4;
		Bravazo.log("power connected...  download frequency is set to " + Constants.getFrequency(frequency) + "ms");

		// Example: a last completed pass two hours ago gives time = 7,200,000; with an interval of
		// 86,400,000 ms the run is skipped unless it is forced or auto upload is on.
		if (!force && time <= Constants.getFrequency(frequency) && !preferences.getBoolean("autoupload", false)) {
			m_lastMessage = "Auto offline skipped. Not enough time has passed since last download.";
            downloadsChanged();
			stopSyncNotification(this);
			return;
		}
		try {
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			// newWakeLock returns a fresh lock each time, so it is acquired here; cleanupLocks()
			// above has already released the previous one.
			m_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gfolioWakeLock");
			if (!m_wakeLock.isHeld()) {
				m_wakeLock.acquire();
				Bravazo.log("acquired wake lock");
			}
			if (wifiLockWanted) {
				if (m_wifiLock == null || !m_wifiLock.isHeld()) {
					ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

					NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
					if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
						try {
							WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
							m_wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "gfolioWifiLock");
				            if (!m_wifiLock.isHeld()) {
				            	m_wifiLock.acquire();
								Bravazo.log("acquired wifi lock");
				            }
						} catch (Throwable t) {
							Bravazo.log("unable to get wifi lock");
						}
				}
			}
		} catch (Throwable t) {
			Bravazo.log("unable to acquire wake lock", t);
		}
		m_startTimer = new StartSync(force);
		Bravazo.log("power connected...  scheduling sync...");
		// Forced starts run after 1 second; unforced ones wait Constants.SYNC_DELAY_AC before
		// Android N and 10 ms from N on.
		long delay = 1000;

        if (force) {
            m_lastMessage = "Starting auto offline...";
            updateSyncNotification("Starting auto offline...");
            downloadsChanged();
        } else {
            m_lastMessage = "AC power connected.  Auto offline will start soon...";
            updateSyncNotification("AC power connected.  Auto offline will start soon...");
            downloadsChanged();
            delay = Constants.SYNC_DELAY_AC;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                delay = 10;
            }
        }
		try {
			// Each Timer owns its own thread, so StartSync and therefore sync() run off the main
			// thread.
			new Timer().schedule(m_startTimer, delay);
		} catch (Throwable t) {
			Bravazo.log("", t);
			stopSyncNotification(this);
		}
	}

	public void powerOff() {
		Bravazo.log("SyncService - power disconnected...  stop any scheduled or running sync...");
		shutdown("Auto offline and upload stopped due to power disconnect or user action.");
		stopSyncNotification(this);
	}

	public void wifiOff() {
		Bravazo.log("SyncService - wifi disconnected...  stop any scheduled or running sync...");
		shutdown("Auto offline and upload stopped due to loss of WIFI connection.");
		stopSyncNotification(this);
	}

	/**
	 * Cancelling the TimerTask only prevents a pending run; a sync already executing is stopped by
	 * m_cancel at its next isCancelled() check. The cancel flag and message are set only when a
	 * sync was scheduled or running. A pending search-cache removal is also dropped, and the locks
	 * and sync notification are released.
	 */
	private void shutdown(String lastMessage) {
		if (m_startTimer != null) {
			m_startTimer.cancel();
			m_startTimer = null;
			m_cancel = true;
			m_lastMessage = lastMessage;
            downloadsChanged();
		}
		if (m_searchTimer != null) {
			m_searchTimer.cancel();
			m_searchTimer = null;
		}
		cleanupLocks();
		stopSyncNotification(this);
	}

	/**
	 * Cancellation flags are raised first so loops still running on Timer threads stop at their
	 * next check. Then observers, receivers and timers are torn down, the binder and listeners are
	 * dropped so onBind returns null afterwards, both foreground notifications are stopped, each
	 * after a one-second pause, and the locks are released.
	 */
	@Override
	public void onDestroy() {
		Bravazo.log("SyncService...  onDestroy... ");
		m_force = false;
		m_cancel = true;
        m_cancelUploads = true;
		m_started = false;
        if (m_fileObservers != null) {
            for (FileObserver observer : m_fileObservers) {
                observer.stopWatching();
            }
            m_fileObservers = null;
        }

		if (m_powerOnReceiver != null) {
			unregisterReceiver(m_powerOnReceiver);
			m_powerOnReceiver = null;
		}
		if (m_powerOffReceiver != null) {
			unregisterReceiver(m_powerOffReceiver);
			m_powerOffReceiver = null;
		}
		if (m_startTimer != null) {
			m_startTimer.cancel();
			m_startTimer = null;
            m_lastMessage = "Auto offline stopped due to Android OS";
            downloadsChanged();
            stopSyncNotification(this);
        }
		if (m_searchTimer != null) {
			m_searchTimer.cancel();
			m_searchTimer = null;
		}
        if (m_uploadTask != null) {
            m_uploadTask.cancel();
            m_uploadTask = null;
        }
        m_uploads = null;
        m_uploadListeners = new HashMap<String, UploadListener>();
        m_serviceBinder = null;
        m_uploadServiceListener = null;
        m_downloadServiceListener = null;
		stopForegroundCompat(SYNC, false);
		stopForegroundCompat(UPLOADING, true);
		cleanupLocks();
		super.onDestroy();
	}

	/**
	 * Releases and forgets the wake and WiFi locks held by the sync path; the upload loop keeps
	 * its own locks and releases them itself. An exception from a release is printed and not
	 * rethrown.
	 */
	public void cleanupLocks() {
		try {
			if (m_wakeLock != null) {
				m_wakeLock.release();
				m_wakeLock = null;
			}
			if (m_wifiLock != null) {
				m_wifiLock.release();
				m_wifiLock = null;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return m_serviceBinder;
	}

	/**
	 * Timer task scheduled by powerOn; it carries the force flag into sync() on the Timer thread.
	 */
	public class StartSync extends TimerTask {
		boolean	force;

		public StartSync(boolean force) {
			this.force = force;
		}

		@Override
		public void run() {
			Bravazo.log("Timer task...  starting sync...");
			sync(force);
			// sync() releases the locks in its own finally block when its body runs; this covers
			// the case where it returned without entering that block, as when the user is not
			// entitled. When another sync is running, its locks are left to it.
			if (!mRunning)
				cleanupLocks();
		}

	}
	
	/**
	 * Timer task scheduled by start(); failures are logged so they do not escape and end the
	 * Timer's thread.
	 */
	public class SearchDelete extends TimerTask {

		public SearchDelete() {
		}

		@Override
		public void run() {
			try {
				Bravazo.log("Timer task...  deleting search results...");
				searchDelete();
			}
			catch (Throwable t) {
				Bravazo.log("", t);
			}
		}

	}

	/**
	 * Deletes each entry in the storage folder whose name starts with ".SEARCH", recursing into
	 * folders through delete() with no cancel check.
	 */
	public void searchDelete() {
	    if (Constants.NFOLIO)
            return;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SyncService.this);

		String dataPath = SDKHelper.getDataDirectoryProperty(this);
		try {
			File storage = new File(dataPath + SDKHelper.getStorageLocation(SyncService.this));
			File files[] = storage.listFiles();
			if (files != null)
				for (File file : files) {
					if (file.getName().startsWith(".SEARCH")) {
						Bravazo.log("Delete search cache: " + file);
						delete(file, null);
					}
				}
		} catch (Throwable t) {
			Bravazo.log("UserException while deleting search cache", t);
			return;
		}
	}

	/**
	 * Runs one full pass on the Timer thread: WiFi check unless forced, locks, account restore,
	 * auto upload against the root albums, then, when "synchronize" is on, offline() over the
	 * starting albums. Cancellation is checked between stages. The finally block releases the
	 * locks and clears mRunning on every path inside the try, early returns included.
	 */
	public void sync(boolean force) {
	    if (Constants.NFOLIO)
            return;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SyncService.this);
		String userId = preferences.getString("currentUser", null);
		boolean upload = preferences.getBoolean("autoupload", false);
		boolean entitled = IAP.isEntitled(getApplicationContext());
		if (entitled && !mRunning) {
			try {
				mRunning = true;
				resetCancel();
				Bravazo.log("SyncService - running");
				// The delay set in powerOn may have outlasted the WiFi connection, so the
				// requirement is checked again here.
				if (!m_force && preferences.getBoolean("wifi", true)) {
					ConnectivityManager cm = (ConnectivityManager) SyncService.this.getSystemService(Context.CONNECTIVITY_SERVICE);

					NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
					if (activeNetwork == null || activeNetwork.getType() != ConnectivityManager.TYPE_WIFI) {
						Bravazo.log("SyncService - network type is not wifi...  skipping power on... ");
						m_lastMessage = correctMessage(upload, "Auto offline and upload didn't start since connection is not WIFI");
                        downloadsChanged();
                        m_startTimer = null;
						stopSyncNotification(this);
						return;
					}
				}
				m_force = false;
				m_lastMessage = correctMessage(upload, "Auto offline and upload in progress...");
                downloadsChanged();
				updateSyncNotification(m_lastMessage);
				try {
					// Locks are taken again when none is held, for example after a forced start,
					// where powerOn takes no WiFi lock.
					if (m_wakeLock == null || !m_wakeLock.isHeld()) {
						PowerManager pm = (PowerManager) SyncService.this.getSystemService(Context.POWER_SERVICE);
						m_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gfolioWakeLock");
						if (!m_wakeLock.isHeld()) {
							m_wakeLock.acquire();
							Bravazo.log("acquired wake lock");
						}
					}
				} catch (Throwable t) {
					Bravazo.log("unable to acquire wake lock", t);
				}
				if (m_wifiLock == null || !m_wifiLock.isHeld()) {
					ConnectivityManager cm = (ConnectivityManager) SyncService.this.getSystemService(Context.CONNECTIVITY_SERVICE);

					NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
					if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
						try {
							WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
							m_wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "gfolioWifiLock");
				            if (!m_wifiLock.isHeld()) {
				            	m_wifiLock.acquire();
								Bravazo.log("acquired wifi lock");
				            }
						} catch (Throwable t) {
		                    Bravazo.log("unable to acquire wifi lock", t);
						}
				}
	            if (m_exception != null) {
	            	Bravazo.log("SyncService - Died on last run due to: " + m_exception, m_exception);
	                m_exception = null;
	            }
				Account account = null;
				try {
					account = Account.restore(SyncService.this);
				} catch (Throwable e) {
					Bravazo.log("Error opening account file");
					m_exception = e;
					m_startTimer = null;
					m_lastMessage = correctMessage(upload, "Auto offline and upload failed.  Unable to open account file.");
                    downloadsChanged();
                    stopSyncNotification(this);
					return;
				}
				if (isCancelled()) {
					m_lastMessage = correctMessage(upload, "Auto offline and upload stopped due to power disconnect or user action.");
                    downloadsChanged();
                    stopSyncNotification(this);
					return;
				}
				// Without a saved account the pass ends with no status message.
				if (account == null) {
					return;
				}
				Bravazo instance = Bravazo.getInstance(SyncService.this, account);
				if (isCancelled()) {
					m_lastMessage = correctMessage(upload, "Auto offline and upload stopped due to power disconnect or user action.");
                    downloadsChanged();
                    stopSyncNotification(this);
					return;
				}
				try {
					SnapAlbum albums[] = instance.getRealRootAlbums(SyncService.this, 0, false);
					// The service is passed as both status target and canceller; resend is false,
					// so auto upload applies the per-file WiFi rule and records failure tiers.
					autoUpload(SyncService.this, this, instance, albums, false, this);
					if (isCancelled()) {
						m_lastMessage = correctMessage(upload, "Auto offline and upload stopped due to power disconnect or user action.");
                        downloadsChanged();
                        stopSyncNotification(this);
						return;
					}
				} catch (Throwable t) {
					t.printStackTrace();
					m_exception = t;
					m_startTimer = null;
					m_lastMessage = correctMessage(upload, "Auto offline and upload failed.  Unable to refresh folders.");
                    downloadsChanged();
                    stopSyncNotification(this);
					return;
				}
				// With offline download turned off the pass ends after the upload step and no sync
				// date is stamped.
				if (!preferences.getBoolean("synchronize", true)) {
					m_startTimer = null;
					m_lastMessage = correctMessage(upload, "Auto upload complete");
                    downloadsChanged();
                    stopSyncNotification(this);
					return;
				}
				SnapAlbum albums[];
				try {
					albums = instance.getStartingAlbums(SyncService.this, true, LocalTabHelper.TYPE_SERVICE);
				} catch (Throwable t) {
					t.printStackTrace();
					m_exception = t;
					m_startTimer = null;
					m_lastMessage = correctMessage(upload, "Auto offline and upload failed.  Unable to refresh folders.");
                    downloadsChanged();
                    stopSyncNotification(this);
					return;
				}
				offline(this, this, instance, albums, this);
			} catch (Throwable t) {
				Bravazo.log("", t);
				m_exception = t;
			} finally {
				cleanupLocks();
				mRunning = false;
			}
		}
	}
	
	/**
	 * Walks the folder list and, for each folder not excluded, maps every image to a local
	 * thumbnail and print path, keeps matching files already on disk, deletes stale ones in the
	 * old per-folder layout, then downloads what is missing within the free space above the
	 * reserve. Excluded folders are only counted from files already present. Afterwards it deletes
	 * local folders no longer listed, clears avatar and contact image caches, and commits totals
	 * with complete set, which stamps the sync date. Early exits commit partial totals at most and
	 * leave the date alone.
	 */
	public static void offline(Context context, SyncService service, Bravazo instance, SnapAlbum albums[], ICancellable cancel) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean upload = preferences.getBoolean("autoupload", false);
        // service may be null when this runs without a service instance; updateMessage and
        // stopSyncNotification both do nothing in that case.
        if (cancel.isCancelled() || !IAP.isEntitled(context)) {
            updateMessage(service, "Auto offline stopped due to power disconnect or user action.");
            stopSyncNotification(service);
            return;
        }
        if (SharedConstants.RUNNING_SLIDESHOW) {
            updateMessage(service, "Auto offline stopped since app is running slideshow.");
            if (service != null)
                stopSyncNotification(service);
            return;
        }

		// An album matches if it is listed in syncAlbums, if the preference "sync" followed by
		// its id is false, or if one of its categories is listed in syncCategories. The maps
		// serve as sets.
		String syncAlbums = preferences.getString("syncAlbums", "");
		Map<String, String> syncAlbumList = new HashMap<String, String>();
		if (syncAlbums.length() > 0) {
			StringTokenizer st = new StringTokenizer(syncAlbums, ",");
			while (st.hasMoreTokens()) {
				String albumId = st.nextToken();
				syncAlbumList.put(albumId, albumId);
			}
		}
		Map<String, ?> prefMap = preferences.getAll();
		for (String key : prefMap.keySet()) {
			// Any boolean preference whose key starts with "sync" and is false adds the rest of
			// the key as an excluded album id; for example "sync12345" set to false excludes album
			// 12345.
			if (key.startsWith("sync") && Boolean.FALSE.equals(prefMap.get(key))) {
				String albumId = key.substring("sync".length());
				syncAlbumList.put(albumId, albumId);
			}
		}
		Map<String, String> syncCategoryList = new HashMap<String, String>();
		String syncCategories = preferences.getString("syncCategories", "");
		if (syncCategories.length() > 0) {
			StringTokenizer st = new StringTokenizer(syncCategories, ",");
			while (st.hasMoreTokens()) {
				String categoryId = st.nextToken();
				syncCategoryList.put(categoryId, categoryId);
			}
		}
		String dataPath = SDKHelper.getDataDirectoryProperty(context);
		int totalAlbums = 0, totalThumbnails = 0, totalPrints = 0;
		long totalThumbnailSize = 0, totalPrintSize = 0;
		if (albums != null) {
			updateMessage(service, "Auto offline in progress.  Inspecting folders...");
			// albums.length is read on each pass because subfolders found below grow the array, so
			// they are processed as later iterations of this same loop.
			for (int albumIdx = 0; albumIdx < albums.length; albumIdx++) {
				updateMessage(service, "Auto offline in progress.  Inspecting folder " + (albumIdx+1) + " of " + albums.length);
				SnapAlbum album = albums[albumIdx];
				if (cancel.isCancelled()) {
					updateMessage(service, correctMessage(upload, "Auto offline and upload stopped due to power disconnect or user action."));
					stopSyncNotification(service);
					return;
				}
				String albumId = (String) album.get("id");
				// Contact and group lists are not photo folders and are neither counted nor
				// downloaded.
				if ("CONTACTLIST".equals(albumId) || "GROUPLIST".equals(albumId))
					continue;
				boolean match = syncAlbumList.containsKey(albumId);
				List<SnapCollection> categories = (List<SnapCollection>) album.get("category");
				if (categories != null)
					for (SnapCollection category : categories) {
						if (syncCategoryList.containsKey(category.getId())) {
							match = true;
							break;
						}
					}
				if (match) {
					// matching folders are only counted, not downloaded
					try {
						// With NEW_DIRECTORIES every file lives in one flat storage folder, so the
						// count covers that whole folder rather than this album's own.
						File albumDir = new File(dataPath + SDKHelper.getStorageLocation(context) + "." + albumId);
						if (Constants.NEW_DIRECTORIES)
							albumDir = new File(dataPath + SDKHelper.getStorageLocation(context));
						if (albumDir.exists()) {
							Counter counter = new Counter();
							count(albumDir, counter, cancel);
							// A folder with no local files is left out of the album total.
							if (counter.thumbnails == 0 && counter.photos == 0)
								continue;
							totalAlbums++;
							totalThumbnails += counter.thumbnails;
							totalThumbnailSize += counter.thumbnailSizes;
							totalPrints += counter.photos;
							totalPrintSize += counter.photoSizes;
						}
					} catch (Throwable t) {
						Bravazo.log("Exception while counting photos", t);
					}
					continue;
				}
				totalAlbums++;
				if (cancel.isCancelled()) {
					updateMessage(service, correctMessage(upload, "Auto offline and upload stopped due to power disconnect or user action."));
					stopSyncNotification(service);
					return;
				}
				try {
		            Map<String, String> thumbnails = new HashMap<String, String>();
		            Map<String, String> prints = new HashMap<String, String>();
		            Map<String, Boolean> downsample = new HashMap<String, Boolean>();
		            Map<String, SnapImage> photos = new HashMap<String, SnapImage>();
					List<SnapImage> images = instance.getImages(context, album, 0, true, "");
					if (images != null) {
			            for (SnapImage image : images) {
			            	String type = (String) image.get("type");
			            	if ("folder".equals(type)) {
			            		// A subfolder becomes a new album appended to the array; it shares
			            		// the image's m_data map, so it keeps the image's id, and the
			            		// title, date and folder flag are written into that same map.
			            		SnapAlbum newAlbum = new SnapAlbum();
			            		newAlbum.m_data = image.m_data;
			            		newAlbum.put("title", image.get("name"));
			            		newAlbum.put("modifiedDate", image.get("modifiedDate"));
			            		newAlbum.put("folder", true);
			            		
			                    SnapAlbum[] tempAlbums = new SnapAlbum[albums.length + 1];
			                    for (int i = 0; i < albums.length; i++) {
			                    	tempAlbums[i] = albums[i];
			                    }
			                    tempAlbums[albums.length] = newAlbum;
			                    albums = tempAlbums;
			            	}
			            	else {
			            	    // Local names: an id ending in ".jpg" loses it, then the thumbnail
			            	    // gets "-Ti.jpg" and the print gets ".jpg" unless the id is a GIF.
			            	    // For example id "abc.jpg" maps to "abc-Ti.jpg" and "abc.jpg",
			            	    // while "anim.gif" maps to "anim.gif-Ti.jpg" and "anim.gif". The
			            	    // "-Ti" marker is what count() uses to tell thumbnails apart.
			            	    String thumbnailUrl = image.getURLForType(context, "album");
			            	    String photoId = (String) image.get("id");
			            	    if (photoId.endsWith(".jpg"))
			            	    	photoId = photoId.substring(0, photoId.lastIndexOf('.'));
			            	    photoId += "-Ti.jpg";
			            	    // Old layout: one hidden folder per album holding one hidden
			            	    // folder per image; with NEW_DIRECTORIES both files go straight
			            	    // into the storage folder.
			            	    String albumDir = dataPath + SDKHelper.getStorageLocation(context) + "." + albumId + "/." + image.get("id") + "/";
			            	    File dir = new File(albumDir);
			            	    if (Constants.NEW_DIRECTORIES) {
				            	    albumDir = dataPath + SDKHelper.getStorageLocation(context);
				            	    dir = new File(albumDir);
			            	    }
			                    File file = new File(dir, photoId);
			                    thumbnails.put(file.getAbsolutePath(), thumbnailUrl);
			                    // photos maps both the thumbnail path and the print path to the
			                    // same image, so either download loop can find the source image
			                    // for its key.
			                    photos.put(file.getAbsolutePath(), image);
			                    
			            	    String printUrl = image.getURLForType(context, "image");
			            	    photoId = (String) image.get("id");
			            	    boolean gif = photoId.toLowerCase(Locale.US).endsWith(".gif");
			            	    if (photoId.endsWith(".jpg"))
			            	    	photoId = photoId.substring(0, photoId.lastIndexOf('.'));
			            	    if (!gif)
			            	    	photoId += ".jpg";
			                    file = new File(dir, photoId);
			                    prints.put(file.getAbsolutePath(), printUrl);
			                    photos.put(file.getAbsolutePath(), image);
			                    
			                    // Marks the print path so downloadBitmap is asked to downsample
			                    // it.
			                    if (image.get("downsample") != null)
			                    	downsample.put(file.getAbsolutePath(), true);
			            	    

			                	// With video syncing on, a video also gets an entry keyed by its
			                	// display path with the part from the last dot replaced by the
			                	// image name, pointing at the download URL read from the Drive
			                	// file's metadata. The key does not end in ".jpg", so the print
			                	// loop fetches it with HttpHelpers.getImage.
			                	if (preferences.getBoolean("synchronizeVideos", false) && "video".equals(type)) {
			                    	String displayURL = instance.getImageFileURL(context, (String)album.get("id"), image, printUrl, false);
			                    	String videoPath = displayURL.substring(0, displayURL.lastIndexOf('.')) + image.get("name");
			                    	com.google.api.services.drive.model.File entry = Account.getDrive(context).files().get((String) image.get("id")).execute();
			                    	String downloadUrl = entry.getDownloadUrl();
			                    	Bravazo.log("Dana - video: " + videoPath + " url: " + downloadUrl);
			                        prints.put(videoPath, downloadUrl);
			                    }
			            	}
			            }
					}
					// Reconciles files already on disk: in the old layout each image folder of
					// this album is visited, with NEW_DIRECTORIES only the storage folder itself.
					String path = dataPath + SDKHelper.getStorageLocation(context) + "." + albumId + "/";
					File albumDir = new File(path);
					File[] files = null;
					if (!Constants.NEW_DIRECTORIES)
						files = albumDir.listFiles();
					else 
						files = new File[] { new File(dataPath + SDKHelper.getStorageLocation(context)) };
					if (files != null) {
						for (File file : files) {
							if (file.getName().equals(".thumbnail")) {
								continue;
							}
							// listFiles returns null for a plain file or an unreadable path; such
							// an entry is deleted and skipped.
							File[] thumbs = file.listFiles();
							if (thumbs == null) {
								Bravazo.log("SyncService - Deleting directory: " + file.getAbsolutePath());
								file.delete();
								continue;
							}
							boolean delete = false;
							boolean keep = false;
							for (File thumb : thumbs) {
								// Empty files are neither counted nor removed from the maps, so
								// they are downloaded again. A file still wanted is counted and
								// removed from its map so the loops below skip it; an unwanted one
								// is deleted only in the old layout.
								if (thumb.length() > 0) {
				                    String key = thumb.getAbsolutePath();
									if (thumbnails.get(key) == null) {
	                                    if (prints.get(key) == null) {
											if (!Constants.NEW_DIRECTORIES) {
	                                        	Bravazo.log("SyncService - Deleting file: " + thumb.getAbsolutePath());
	                                        	thumb.delete();
	                                        	delete = true;
											}
										} else {
		                                    totalPrints += 1;
											totalPrintSize += thumb.length();
											prints.remove(key);
		                                    keep = true;
										}
									} else {
	                                    totalThumbnails += 1;
										totalThumbnailSize += thumb.length();
	                                    thumbnails.remove(key);
										keep = true;
									}
								}
							}
							// The folder is removed only when something was deleted and nothing
							// kept; File.delete fails on a folder that still holds files, such as
							// zero-length ones.
							if (delete && !keep) {
								Bravazo.log("SyncService - Deleting directory: " + file.getAbsolutePath());
								file.delete();
							}
							if (cancel.isCancelled()) {
								updateMessage(service, correctMessage(upload, "Auto offline and upload stopped due to power disconnect or user action."));
								stopSyncNotification(service);
								return;
							}
						}
					}
					else
						albumDir.delete();

					File storage = new File(dataPath + SDKHelper.getStorageLocation(context));
					storage.mkdirs();
					String storagePath = storage.getPath();
					StatFs stat = new StatFs(storagePath);
					// Free bytes are block size times available blocks; for example 4,096-byte
					// blocks with 250,000 free give 1,024,000,000 bytes, and a reserve of
					// 500,000,000 leaves a download budget of 524,000,000. The budget is measured
					// afresh for each folder.
					long available = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
					Bravazo.log("SD space available: " + (available - Constants.getReserveSpace(context)));
					if (available <= Constants.getReserveSpace(context)) {
						String lastMessage = correctMessage(upload, "Auto offline stopped since free storage is less than the reserve of " + Constants.getReserveSpace(context));
                        updateMessage(service, lastMessage);
                        // Totals so far are saved without the complete flag, so the sync date is
                        // not stamped and the next power-on tries again.
                        commitCounts(context, totalAlbums, totalThumbnails, totalPrints, totalThumbnailSize, totalPrintSize, false);
						if (service != null)
							service.m_startTimer = null;
                        stopSyncNotification(service);
						return;
					}
					available -= Constants.getReserveSpace(context);
					try {
						if (cancel.isCancelled()) {
							updateMessage(service, correctMessage(upload, "Auto offline and upload stopped due to power disconnect or user action."));
							stopSyncNotification(service);
							return;
						}
						int thumbnailCount = 1;
						// Thumbnails come first: the network rule is rechecked per file, the
						// parent folder is created, and the saved file's length is charged to the
						// budget. Totals are committed after each file so the statistics screen
						// can follow progress, and a UserException skips only that file.
						for (String key : thumbnails.keySet()) {
							try {
								if (cancel.isCancelled()) {
									updateMessage(service, correctMessage(upload, "Auto offline and upload stopped due to power disconnect or user action."));
									stopSyncNotification(service);
									return;
								}
								if (isNetworkAllowed(context)) {
									Bravazo.log("Downloading thumbnail - " + key);
									String dirName = key.substring(0, key.lastIndexOf('/'));
									File pathDir = new File(dirName);
									pathDir.mkdirs();
									SnapImage photo = photos.get(key);
									File target = new File(key);
									Bravazo.downloadBitmap(context, null, instance, target, photo, true, false);
									long fileSize = new File(key).length();
									totalThumbnails += 1;
									totalThumbnailSize += fileSize;
									available -= fileSize;
			                        commitCounts(context, totalAlbums, totalThumbnails, totalPrints, totalThumbnailSize, totalPrintSize, false);
	                                updateMessage(service, "Processing folder " + totalAlbums + " of " + albums.length + ". Downloaded thumbnail " + thumbnailCount + " of " + thumbnails.size() + "...");
									// The file that overdraws the budget is kept; the loop stops
									// after it.
									if (available < 0)
										break;
									thumbnailCount++;
								} else {
									updateMessage(service, correctMessage(upload, "Auto offline and upload stopped since network is not WIFI."));
									stopSyncNotification(service);
									return;
								}
							} catch (UserException e) {
								if (e.getCause() != null)
									Bravazo.log("UserException while downloading thumbnails, cause -", e.getCause());
								else
									Bravazo.log("UserException while downloading thumbnails, cause -", e);
							}
						}
						// With the budget used up, prints for this folder are skipped and the next
						// folder starts with a new measurement.
						if (available <= 0)
							continue;
						if (preferences.getBoolean("thumbnailsOnly", false))
							continue;
						int photoCount = 1;
						for (String key : prints.keySet()) {
							if (cancel.isCancelled()) {
								updateMessage(service, correctMessage(upload, "Auto offline and upload stopped due to power disconnect or user action."));
								stopSyncNotification(service);
								return;
							}
							try {
								if (isNetworkAllowed(context)) {
									Bravazo.log("Downloading photo - " + key);
									int lastSlash = key.lastIndexOf('/');
									String dirName = key.substring(0, lastSlash);
									File pathDir = new File(dirName);
									pathDir.mkdirs();
									SnapImage photo = photos.get(key);
									// JPEG prints go through downloadBitmap with the downsample
									// flag; other keys, such as GIFs and videos, are fetched from
									// their URL with HttpHelpers.getImage.
									if (key.endsWith(".jpg")) {
										Bravazo.downloadBitmap(context, null, instance, new File(key), photo, false, downsample.get(key) != null);
									} else {
										HttpHelpers.getImage(null, instance, new File(key), prints.get(key));
									}
									long fileSize = new File(key).length();
									totalPrints += 1;
									available -= fileSize;
									totalPrintSize += fileSize;
			                        commitCounts(context, totalAlbums, totalThumbnails, totalPrints, totalThumbnailSize, totalPrintSize, false);
		                            updateMessage(service, "Processing folder " + totalAlbums + " of " + albums.length + ". Downloaded photo " + photoCount + " of " + prints.size() + "...");
									
		                            if (available < 0)
										break;
		                            photoCount++;
		                            
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)		// skipped on Android 12+
										Thread.sleep(100);
								} else {
									updateMessage(service, correctMessage(upload, "Auto offline and upload stopped since network is not WIFI."));
									stopSyncNotification(service);
									return;
								}
							} catch (UserException e) {
								if (e.getCause() != null)
									Bravazo.log("UserException while downloading photos, cause -", e.getCause());
								else
									Bravazo.log("UserException while downloading photos, cause -", e);
							}
						}
					} catch (Throwable t) {
						// Other download failures are logged and processing moves on to the next
						// folder.
						Bravazo.log("Exception while downloading photos", t);
					}
				} catch (Throwable t) {
					// A failure while listing or reconciling this folder ends the whole pass with
					// partial totals and the error text in the status.
					Bravazo.log("Exception while processing sync", t);
					if (service != null)
						service.m_exception = t;
					commitCounts(context, totalAlbums, totalThumbnails, totalPrints, totalThumbnailSize, totalPrintSize, false);
					if (service != null)
						service.m_startTimer = null;
					String message = t.getMessage();
					updateMessage(service, "Auto offline failed due to error: " + (message == null ? t.toString() : message));
					stopSyncNotification(service);
					return;
				}
			}
			// In the old layout a local folder named "." plus an id is deleted when no album in
			// the final list, subfolders included, has that id; ".contact" folders are kept. For
			// example ".12345" stays while album 12345 is listed. delete() stops part way when the
			// run is cancelled.
			try {
				String path = dataPath + SDKHelper.getStorageLocation(context);
				File albumDir = new File(path);
				if (!Constants.NEW_DIRECTORIES) {
					File[] files = albumDir.listFiles();
					if (files != null) {
						for (File file : files) {
							String albumId = file.getName();
							if (cancel.isCancelled()) {
								updateMessage(service, correctMessage(upload, "Auto offline and upload stopped due to power disconnect or user action."));
								stopSyncNotification(service);
								return;
							}
							if (albumId.startsWith(".") && !albumId.startsWith(".contact")) {
								String realAlbumId = albumId.substring(1);
								boolean found = false;
								for (SnapAlbum album : albums) {
									if (realAlbumId.equals("" + album.get("id"))) {
										found = true;
										break;
									}
								}
								if (cancel.isCancelled()) {
									updateMessage(service, correctMessage(upload, "Auto offline and upload stopped due to power disconnect or user action."));
									stopSyncNotification(service);
									return;
								}
								if (!found)
									delete(file, cancel);
							}
						}
					}
				}
			} catch (Throwable t) {
				Bravazo.log("UserException while deleting photos", t);
			}
		}
		// Runs even when albums is null: avatars in ".buddyicons" and the app's private
		// CONTACT_IMAGES and GROUP_IMAGES files are removed.
		try {
			// remove avatars
			String path = dataPath + SDKHelper.getStorageLocation(context) + ".buddyicons/";
			File buddyDir = new File(path);
			File files[] = buddyDir.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file != null && file.exists())
						file.delete();
				}
			}

			String contactFiles[] = context.fileList();
			if (contactFiles != null) {
				for (String contactFile : contactFiles) {
					if (contactFile.startsWith("CONTACT_IMAGES")) {
						Bravazo.log("Deleting contact image file:" + contactFile);
						context.deleteFile(contactFile);
					} else if (contactFile.startsWith("GROUP_IMAGES")) {
						Bravazo.log("Deleting group image file:" + contactFile);
						context.deleteFile(contactFile);
					}
				}
			}
		} catch (Throwable t) {
			Bravazo.log("Exception while processing sync", t);
			if (service != null)
				service.m_exception = t;
		}
        // complete is set only here, so only a pass that reaches the end stamps the sync date used
        // by powerOn's frequency check.
        commitCounts(context, totalAlbums, totalThumbnails, totalPrints, totalThumbnailSize, totalPrintSize, true);
		Bravazo.log("Sync Service - Synchronization Finished " + totalAlbums + " images: " + totalPrints + " thumbnails: " + totalThumbnails);
		if (service != null)
			service.m_startTimer = null;
		updateMessage(service, correctMessage(upload, "Auto offline and upload complete"));
		stopSyncNotification(service);
	}

	public static void updateMessage(SyncService service, String lastMessage) {
		updateMessage(service, lastMessage, false);
	}

	/**
	 * A null service makes this a no-op. Only calls with fromResend set also update the ongoing
	 * notification text.
	 */
	public static void updateMessage(SyncService service, String lastMessage, boolean fromResend) {
		if (service != null) {
			service.m_lastMessage = lastMessage;
            service.downloadsChanged();
            if (fromResend)
				service.updateSyncNotification(service.m_lastMessage);
		}
	}

	/**
	 * Uploads new media from the upload location, only for the default user with no "currentUser"
	 * set, when entitled, with auto upload on and a connection. Candidates newer than the stored
	 * cutoff are filtered against the uploaded-hash file, uploaded one by one into the configured
	 * album, and failures move through three tiers. The cutoff advances only after a run with no
	 * failures. Being static synchronized, a scheduled pass and an instant upload cannot run it at
	 * the same time.
	 */
	public static synchronized void autoUpload(Context context, SyncService service, Bravazo instance, SnapAlbum[] albums, boolean resend, ICancellable cancel) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String userId = preferences.getString("currentUser", null);
		if (userId != null) {
			updateMessage(service, "Current logged in user is not default user.  Skipping auto upload.");
			Bravazo.log("Current logged in user is not default user.  Skipping auto upload.");
			return;
		}
		else if (!IAP.isEntitled(context)) {
			updateMessage(service, "Trial has expired.  Skipping auto upload.");
			Bravazo.log("Trial has expired.  Skipping auto upload.");
			return;
		}
		if (!preferences.getBoolean("autoupload", false))
			return;
		Bravazo.log("starting autoupload...");
		try {
			if (!SDKHelper.isConnected(context)) {
				Bravazo.log("not connected, so exiting auto upload");
				return;
			}
			
			// Milliseconds; scanFiles keeps only files modified strictly after it, so the default
			// 0 lets every file qualify on the first run.
			long previousCutoffTime = preferences.getLong("autouploadtime", 0);
			Bravazo.log("using a cutoff time of " + previousCutoffTime);

			boolean uploadVideo = preferences.getBoolean("autouploadvideos", false);
			SnapAlbum uploadAlbum = null;
			String uploadAlbumId = preferences.getString("autouploadalbum", null);
			String uploadAlbumTitle = preferences.getString("autouploadalbumTitle", null);
			// The configured album is looked up among the root albums, the last match winning;
			// otherwise a bare album with the stored id and title is made. It is used only for the
			// refresh at the end, while each upload gets the stored id.
			if (uploadAlbumId != null)
				for (SnapAlbum album : albums) {
					if (uploadAlbumId.equals(album.get("id"))) {
						uploadAlbum = album;
					}
				}
			if (uploadAlbum == null) {
				uploadAlbum = new SnapAlbum();
				uploadAlbum.put("id", uploadAlbumId);
				uploadAlbum.put("title", uploadAlbumTitle);
			}
	
	
			updateMessage(service, "Looking for files to auto upload...", true);
			List<String> potentials = new ArrayList<String>();
			File uploadLocation = new File(preferences.getString("uploadLocation", Environment.getExternalStorageDirectory() + "/DCIM"));
	        scanFiles(context, uploadLocation, potentials, uploadVideo, previousCutoffTime);
			if (cancel.isCancelled()) {
				updateMessage(service, "Auto offline and upload stopped due to power disconnect or user action.");
				return;
			}
	        // Before Android Q the paths are sorted; from Q on the list already comes from
	        // MediaStore ordered newest first.
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
				Collections.sort(potentials);
			Bravazo.log("scanned files, found " + potentials.size() + " to possibly upload");
			// Nothing new was found, so the method returns without moving the cutoff.
			if (potentials.size() == 0) {
				updateMessage(service, "Auto upload did not find new files to upload.");
				Bravazo.log("Setting last upload time to: " + System.currentTimeMillis());
				return;
			}
	        Map<String, String> uploads = readUploads(context);
			List<String> uploadQueue = new ArrayList<String>();
			for (String file : potentials) {
	            // getHash strips the upload root, so "/sdcard/DCIM/Camera/a.jpg" with root
	            // "/sdcard/DCIM" becomes "/Camera/a.jpg". From Q on the candidates are content
	            // URIs, which do not contain the root, so the whole URI is the key.
	            if (!uploads.containsKey(getHash(uploadLocation.getAbsolutePath(), file))) {
					Bravazo.log("Adding file to upload list: " + file);
					uploadQueue.add(file);
				}
			}
			if (uploadQueue.size() == 0) {
				updateMessage(service, "Auto upload did not find new files to upload.");
				Bravazo.log("Potentials already uploaded, setting last upload time to: " + System.currentTimeMillis());
				return;
			}
			if (cancel.isCancelled()) {
				updateMessage(service, "Auto offline and upload stopped due to power disconnect or user action.");
				return;
			}
			
			updateMessage(service, "Found " + uploadQueue.size() + " new files to auto upload...");
			try {
				Thread.sleep(4000);
			} catch (Throwable t) {}
			boolean failures = false;
	        Map<String, String> uploadPotential1Failures = readFailures(context, 1);
	        Map<String, String> uploadPotential2Failures = readFailures(context, 2);
	        Map<String, String> uploadPotential3Failures = readFailures(context, 3);
	        int count = 0;
			for (String file : uploadQueue) {
				String caption = null;
				long size = 0;
				// Before Q the caption is the file name; from Q on the display name and size come
				// from querying the content URI. A query failure is logged and leaves caption null
				// and size 0.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
					caption = file.substring(file.lastIndexOf('/') + 1);
				}
				else {
					Cursor cursor = context.getContentResolver().query(Uri.parse(file), null, null, null, null);
					try {
						cursor.moveToFirst();
	
						int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
						if (sizeIndex >= 0) {
							size = cursor.getLong(sizeIndex);
						}

						int captionIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
						if (captionIndex >= 0) {
							caption = cursor.getString(captionIndex);
						}
					} catch (Throwable t) {
						Bravazo.log("", t);
					} finally {
						if (cursor != null)
							cursor.close();
					}
				}
					
				UploadData data = new UploadData();
				data.m_album = uploadAlbumId;
				data.m_caption = caption;
				data.m_hidden = true;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
					data.m_url = Uri.fromFile(new File(file)).toString();
					data.m_size = new File(file).length();
				}
				else {
					data.m_url = file;
					data.m_size = size;
				}
				count++;
				updateMessage(service, "Uploading " + (count) + " of " + uploadQueue.size() + "...");
				try {
					// Instant uploads (resend) skip the WiFi rule; scheduled runs stop at the
					// first file found without an allowed network.
					if (!resend && !isNetworkAllowed(context)) {
						updateMessage(service, "Auto offline and upload stopped since network is not WIFI.");
						if (service != null)
							stopSyncNotification(service);
						return;
					}
	
					SnapUploadOperations.upload(context, data);
	                // A successful upload is recorded at once, so a later scan skips the file even
	                // while the cutoff has not moved.
	                storeUpload(context, uploadLocation.getAbsolutePath(), file);
					if (cancel.isCancelled()) {
						updateMessage(service, "Auto offline and upload stopped due to power disconnect or user action.");
						return;
					}
				} catch (Throwable t) {
					Throwable cause = t;
					failures = true;
					SharedPreferences.Editor editor = preferences.edit();
					editor.putLong("last_sync_errors", System.currentTimeMillis());
					editor.apply();
					// Walks down at most six levels of UserException causes to reach the
					// underlying error; a UserException without a cause stays as it is.
					int level = 0;
					while (cause instanceof UserException && level++ < 6) {
						if (cause.getCause() != null)
							cause = cause.getCause();
					}
					// Errors whose text names sockets, unknown hosts, connect or I/O exceptions
					// are treated as network trouble and do not advance the file's failure tier,
					// so such files are tried again on later runs.
					boolean reportable = true;
					if (cause != null) {
						String message = cause.getMessage();
						if (message != null) {
							message = message.toLowerCase();
							if (message.contains("socket") || message.contains("unknownhost") || message.contains("connectexception") || message.contains("ioexception"))
								reportable = false;
						}
					}
					// Failure tiers are counted only on scheduled runs over WiFi. The first
					// failure puts the hash in F1, the second moves it to F2, the third to F3, and
					// the fourth records it as uploaded in U1 so it is not tried again.
					if (!resend && SDKHelper.isWIFI(context) && reportable) {
		                String hash = getHash(uploadLocation.getAbsolutePath(), file);
						if (uploadPotential3Failures.containsKey((hash))) {
							Bravazo.log("File has failed four times to upload: " + hash);
							storeUpload(context, uploadLocation.getAbsolutePath(), file);
							uploadPotential3Failures.remove(hash);
							saveFailures(context, uploadPotential3Failures.keySet(), 3);
						}
						else if (uploadPotential2Failures.containsKey((hash))) {
							Bravazo.log("File has failed three times to upload: " + hash);
							uploadPotential3Failures.put(hash, null);
							uploadPotential2Failures.remove(hash);
							saveFailures(context, uploadPotential3Failures.keySet(), 3);
							saveFailures(context, uploadPotential2Failures.keySet(), 2);
						}
						else if (uploadPotential1Failures.containsKey(hash)) {
							Bravazo.log("File has failed two times to upload: " + hash);
							uploadPotential2Failures.put(hash, null);
							uploadPotential1Failures.remove(hash);
							saveFailures(context, uploadPotential2Failures.keySet(), 2);
							saveFailures(context, uploadPotential1Failures.keySet(), 1);
						}
						else {
							Bravazo.log("File has failed to upload: " + hash);
							uploadPotential1Failures.put(hash, null);
							saveFailures(context, uploadPotential1Failures.keySet(), 1);
						}
					}
					// cause is not null here, since it starts as t and is only replaced by a
					// non-null cause.
					String message = cause.getMessage();
					if (message == null)
						message = cause.toString();
					updateMessage(service, "Upload " + (count) + " failed due to " + message);
					Bravazo.log("Exception while auto uploading...", cause);
				}
			}
			// Only a failure-free run moves the cutoff to now; after failures the next scan
			// revisits the same period and U1 screens out files that did upload.
			if (!failures)
			{
				updateMessage(service, "Auto upload completed.");
				SharedPreferences.Editor editor = preferences.edit();
				editor.putLong("autouploadtime", System.currentTimeMillis());
				SDKHelper.commit(editor);
				Bravazo.log("Finished auto upload with no failures");
			}
			else {
				updateMessage(service, "Auto upload completed with errors. Try again later.");
				Bravazo.log("Finished auto upload with failures");
			}
			// On an instant upload, or when offline download will not run afterwards, the album
			// list and the target album are refreshed here.
			if (resend || !preferences.getBoolean("synchronize", true)) {
				instance.getAlbums(context, 0, true, LocalTabHelper.TYPE_SERVICE);
				instance.getImages(context, uploadAlbum, 0, true, null);
			}
		} catch (Throwable t) {
			Bravazo.log("Exception while auto uploading...", t);
		}	
	}

	/**
	 * Before Android Q walks the folder tree, skipping hidden folders, and keeps images, plus
	 * videos when asked, whose modification time in milliseconds is later than the cutoff;
	 * extension matching ignores case. From Q on it asks MediaStore for images and, when asked,
	 * videos instead, and dir is not used.
	 */
	public static void scanFiles(Context context, File dir, List<String> potentials, boolean uploadVideo, long previousCutoffTime) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
    		File files[] = dir.listFiles();
    		if (files != null) {
    			Bravazo.log("scanFiles " + files.length + " files for directory: " + dir.getAbsolutePath());
    			for (File file : files) {
    				if (file.isDirectory()) {
    					if (!file.getName().startsWith("."))
    						scanFiles(context, file, potentials, uploadVideo, previousCutoffTime);
    				} else if (file.lastModified() > previousCutoffTime) {
    					Bravazo.log("scanFiles " + file.getName() + " last modified: " + file.lastModified() + " > " + previousCutoffTime);
    					String lowerCaseName = file.getName().toLowerCase();
    					if (lowerCaseName.endsWith(".jpg") || 
    					    lowerCaseName.endsWith(".png") || 
    					    lowerCaseName.endsWith(".jpeg") || 
    					    lowerCaseName.endsWith(".gif") ||
    					    lowerCaseName.endsWith(".webp") ||
        					    lowerCaseName.endsWith(".heic") 
    					) {
    						potentials.add(file.getAbsolutePath());
    					} else if (uploadVideo && (lowerCaseName.endsWith(".3gp") || lowerCaseName.endsWith(".mp4") || lowerCaseName.endsWith(".m4v")|| lowerCaseName.endsWith(".mov"))) {
    						potentials.add(file.getAbsolutePath());
    					}
    				}
                    else {
    					Bravazo.log("scanFiles " + file.getName() + " last modified " + file.lastModified() + " < " + previousCutoffTime);
                    }
    			}
    		}
        }
        else {
            scanMediaStore(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, potentials, previousCutoffTime);
            if (uploadVideo) {
                scanMediaStore(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, potentials, previousCutoffTime);
            }
        }
	}

    /**
     * Rows are sorted by DATE_MODIFIED newest first, so the scan returns at the first row not
     * newer than the cutoff. DATE_MODIFIED is in seconds and is scaled to milliseconds to match
     * the cutoff, so 1,200 becomes 1,200,000. Matching rows are added as content URIs built from
     * the row id.
     */
    public static void scanMediaStore(Context context, Uri contentUri, List<String> potentials, long previousCutoffTime) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(contentUri, null, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            if (cursor == null) {
                return;
            }
            // moveToFirst on an empty cursor leaves it before the first row; the getCount check
            // keeps the loop from reading it.
            cursor.moveToFirst();
            int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int mimeTypeIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE);
            int dateIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
            int displayIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME);
            if (cursor.getCount() > 0)
            do {
                long id = cursor.getLong(idIndex);
                String mimeType = cursor.getString(mimeTypeIndex);
                long dateModifiedMs = cursor.getLong(dateIndex) * 1000L;
                if (dateModifiedMs <= previousCutoffTime) {
                    return;
                }
                String displayName = cursor.getString(displayIndex);
                int index = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.RELATIVE_PATH);
                String relativePath = cursor.getString(index);

                // Only media under DCIM or Pictures is kept, and media in the app's own DCIM
                // folder is skipped; a null relative path passes both checks.
                if (relativePath != null && !relativePath.startsWith(Environment.DIRECTORY_DCIM) && !relativePath.startsWith(Environment.DIRECTORY_PICTURES))
                    continue;
                // ignore anything from our own app already
                if (relativePath != null && relativePath.contains(Environment.DIRECTORY_DCIM + "/" + context.getResources().getString(R.string.app_name)))
                    continue;

                // A missing display name passes; the extension test here is case-sensitive.
                if (displayName == null 
                        || displayName.endsWith(".jpg") 
                        || displayName.endsWith(".png") 
                        || displayName.endsWith(".jpeg") 
                        || displayName.endsWith(".gif") 
                        || displayName.endsWith(".3gp") 
                        || displayName.endsWith(".mp4") 
                        || displayName.endsWith(".m4v") 
                        || displayName.endsWith(".mov")
                    ) {
                    Uri uri = ContentUris.withAppendedId(contentUri, id);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // With ACCESS_MEDIA_LOCATION granted, setRequireOriginal asks for the
                        // unredacted original, which keeps location metadata in the uploaded file.
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_MEDIA_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            try {
                                uri = MediaStore.setRequireOriginal(uri);
                            }
                            catch (Throwable t) {
                                Bravazo.log("", t);
                            }
                        }
                    }
                    potentials.add(uri.toString());
                }

            } while (cursor.moveToNext());

        } catch (Throwable t) {
            Bravazo.log("Dana -", t);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Key used for upload history and failure tiers: the path with every occurrence of the upload
     * root removed.
     */
    public static String getHash(String albumFolder, String file) {
        return file.replace(albumFolder, "");
    }

    /**
     * Appends one modified-UTF-8 record to the private file U1; readUploads reads the records back
     * until end of file, so the file grows by one entry per recorded upload.
     */
    public static void storeUpload(Context context, String albumFolder, String file) {
        if (file == null)
            return;
        try {
            String hash = getHash(albumFolder, file);
            FileOutputStream fos = SDKHelper.openFileOutput(context, "U1", Context.MODE_APPEND);
            DataOutputStream out = new DataOutputStream(fos);
            out.writeUTF(hash);
            out.close();
            fos.flush();
            out.close();
            fos.close();
            Bravazo.log("Stored " + file + " with hash " + hash + " in Uploads");
        } catch (Throwable e) {
            Bravazo.log("Exception saving upload", e);
        }
    }

    /**
     * Returns the recorded hashes as map keys with null values. A missing file gives an empty map;
     * an empty file makes the first readUTF throw EOFException, which is logged and also gives an
     * empty map.
     */
    public static Map<String, String> readUploads(Context context) {
        try {
            Map<String, String> uploads = new HashMap<String, String>();
            FileInputStream fis = SDKHelper.openFileInput(context, "U1");
            DataInputStream in = new DataInputStream(fis);
            String upload = in.readUTF();
            while (upload != null) {
                try {
                    uploads.put(upload, null);
                    upload = in.readUTF();
                } catch (EOFException e) {
                    break;
                }
            }
            in.close();
            fis.close();
            return uploads;
        } catch (FileNotFoundException e) {
            // ignore
        }
        catch (Throwable e) {
            Bravazo.log("Exception reading uploads", e);
        }
        return new HashMap<String, String>();
    }

    /**
     * Same format as readUploads for the tier file "F" plus the index; end of file and a missing
     * file are both handled silently.
     */
    public static Map<String, String> readFailures(Context context, int index) {
        try {
            Map<String, String> failures = new HashMap<String, String>();
            FileInputStream fis = SDKHelper.openFileInput(context, "F" + index);
            DataInputStream in = new DataInputStream(fis);
            String failure = in.readUTF();
            while (failure != null) {
                try {
                    failures.put(failure, null);
                    failure = in.readUTF();
                } catch (EOFException e) {
                    break;
                }
            }
            in.close();
            fis.close();
            return failures;
        } catch (EOFException | FileNotFoundException e) {
            // ignore
        }
        catch (Throwable e) {
            Bravazo.log("Exception reading failures", e);
        }
        return new HashMap<String, String>();
    }

    /**
     * Rewrites the whole tier file from the given set, since MODE_PRIVATE replaces existing
     * contents; an empty set leaves an empty file.
     */
    public static void saveFailures(Context context, Collection<String> failures, int index) {
        try {
            FileOutputStream fos = SDKHelper.openFileOutput(context, "F" + index, Context.MODE_PRIVATE);
            DataOutputStream out = new DataOutputStream(fos);
            for (String failure : failures) {
                out.writeUTF(failure);
            }
            out.close();
            fos.flush();
            out.close();
            fos.close();
        } catch (Throwable e) {
            Bravazo.log("Exception saving upload", e);
        }
    }
	/**
	 * Writes the totals under keys suffixed with the current user id, or with no suffix for the
	 * default user; only calls with complete set also stamp SYNC_DATE with the current time.
	 */
	public static void commitCounts(Context context, int totalAlbums, int totalThumbnails, int totalPrints, long thumbnailSize, long printSize, boolean complete) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String userId = preferences.getString("currentUser", null);
		if (userId == null)
			userId = "";
		SharedPreferences.Editor editor = preferences.edit();
		if (complete)
			editor.putLong(SYNC_DATE + userId, (new Date()).getTime());
		editor.putInt(SYNC_ALBUMS + userId, totalAlbums);
		editor.putInt(SYNC_THUMBNAILS + userId, totalThumbnails);
		editor.putInt(SYNC_PRINTS + userId, totalPrints);
		editor.putLong(SYNC_THUMBSIZE + userId, thumbnailSize);
		editor.putLong(SYNC_PRINTSIZE + userId, printSize);
		SDKHelper.commit(editor);
	}
	/**
	 * Removes a folder tree depth first, since a folder can be removed only once empty. A
	 * cancellation stops it part way and leaves the rest; given a plain file, listFiles returns
	 * null and the file itself is deleted.
	 */
	private static void delete(File dir, ICancellable cancel) {
		if (dir != null) {
			File albumFiles[] = dir.listFiles();
			if (albumFiles != null) {
				for (File photoOrThumb : albumFiles) {
					if (cancel != null && cancel.isCancelled())
						return;
					if (photoOrThumb.isDirectory())
						delete(photoOrThumb, cancel);
					else {
						Bravazo.log("SyncService - Deleting file: " + photoOrThumb.getAbsolutePath());
						photoOrThumb.delete();
					}
				}
			}
			dir.delete();
		}
	}


	/**
	 * Adds file counts and byte sizes of a tree to counter; a cancellation stops it with partial
	 * totals. cancel must not be null here, unlike in delete().
	 */
	private static void count(File dir, Counter counter, ICancellable cancel) {
		if (dir != null) {
			File albumFiles[] = dir.listFiles();
			if (albumFiles != null) {
				for (File photoOrThumb : albumFiles) {
					if (cancel.isCancelled())
						return;
					if (photoOrThumb.isDirectory()) {
						count(photoOrThumb, counter, cancel);
					} else {
						if (photoOrThumb.getName().indexOf("-Ti") > 0) {
							counter.thumbnails += 1;
							counter.thumbnailSizes += photoOrThumb.length();
						} else {
							counter.photos += 1;
							counter.photoSizes += photoOrThumb.length();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Runs 8 seconds after a file observer reports new media. It clears any cancellation, applies
	 * its own WiFi preference, then calls autoUpload with resend set so the per-file WiFi rule and
	 * failure tiers are skipped. Only UserException is caught; the finally block removes the sync
	 * notification either way.
	 */
	public class InstantUpload extends TimerTask {

		public InstantUpload() {
		}

		@Override
		public void run() {
			resetCancel();
			Bravazo.log("Timer task...  instant upload...");
			try {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				if (preferences.getBoolean("instantuploadWIFI", false)) {
					ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

					NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
					if (activeNetwork == null || activeNetwork.getType() != ConnectivityManager.TYPE_WIFI) {
						Bravazo.log("SyncService - network type is not wifi...  skipping instant upload... ");
						m_lastMessage = "Instant upload didn't start since connection is not WIFI";
                        downloadsChanged();
                        return;
					}
				}
				Account account = Account.restore(SyncService.this);
				Bravazo instance = Bravazo.getInstance(SyncService.this, account);
				SnapAlbum[] albums = instance.getRealRootAlbums(SyncService.this, 0, false);
				autoUpload(SyncService.this, SyncService.this, instance, albums, true, SyncService.this);
			} catch (UserException e) {
				Bravazo.log("", e);
			} finally {
				stopSyncNotification(SyncService.this);
			}
		}

	}

	/**
	 * Timer task that drains the manual upload queue on its own thread.
	 */
	public class UploadSync extends TimerTask {

		public UploadSync() {
		}

		@Override
		public void run() {
			upload();
		}

	}

    /**
     * Takes the serialized list under the "UploadData" extra. Without a queue, or with "reset", it
     * replaces the queue and drops persisted failures; otherwise entries with an equal m_url are
     * replaced and new ones appended, so [a, b] plus [b', c] gives [a, b', c]. An upload task is
     * scheduled 4 seconds later unless one already exists, which then picks up the added entries.
     */
    private void checkUploadData(Intent intent) {
		ArrayList<UploadData> list = (ArrayList<UploadData>) intent.getSerializableExtra("UploadData");
		boolean reset = intent.getBooleanExtra("reset", false);
		if (list != null) {
			m_cancelUploads = false;
			Bravazo.log("SyncService - CheckUploadData found " + list.size() + " new uploads");
			if (m_uploads == null || reset) {
		        m_uploads = new ArrayList<UploadData>(list);
				resetManualUploadFailures();
			}
			else {
				Map<String, UploadData> map = new HashMap<String, UploadData>();
				for (UploadData newData : list) {
					map.put(newData.m_url, newData);
				}
				synchronized (m_uploads) {
					List<UploadData> oldUploads = new ArrayList<UploadData>(m_uploads);
					for (int i = 0; i < oldUploads.size(); i++) {
						UploadData d = oldUploads.get(i);
						if (map.get(d.m_url) != null) {
							m_uploads.remove(d);
						}
					}
					m_uploads.addAll(list);
				}
			}
			Bravazo.log("SyncService - m_uploads is now uploading " + m_uploads.size() + " photos");
			if (m_uploadServiceListener != null)
				m_uploadServiceListener.uploadsChanged();
            if (m_uploadTask == null) {
                m_uploadTask = new UploadSync();
                new Timer().schedule(m_uploadTask, 4000);
            }
		}
	}
	
	/**
	 * Writes each failed entry as one serialized object; readManualUploadFailures reads them back
	 * until the stream ends, and an empty list leaves an empty stream.
	 */
	private void persistManualUploadFailures(List<UploadData> uploads) {
		try {
		    Bravazo.log("Persisting manual upload failures: " + uploads.size());
			FileOutputStream fos = SDKHelper.openFileOutput(SyncService.this, "UploadFailures", Context.MODE_PRIVATE);
			ObjectOutputStream out = new ObjectOutputStream(fos);
			for (UploadData upload : uploads) {
				out.writeObject(upload);
			}
			out.close();
			fos.flush();
			out.close();
			fos.close();
		} catch (Throwable e) {
			Bravazo.log("Exception saving manual upload failures", e);
		}
	}

	/**
	 * Reads objects until the first exception, normally EOFException at the end of the stream, and
	 * returns what was read; a missing or unreadable file gives an empty list.
	 */
	public static List<UploadData> readManualUploadFailures(Context context) {
		List<UploadData> uploads = new ArrayList<UploadData>();
		FileInputStream fis = null;
		try {
			fis = SDKHelper.openFileInput(context, "UploadFailures");
			ObjectInputStream in = new ObjectInputStream(fis);
			while (true) {
				UploadData upload = (UploadData) in.readObject();
				if (upload == null)
					break;
				uploads.add(upload);
			}
		} catch (Throwable e) { // ignore
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (Throwable e) { // ignore
			}
		}
		Bravazo.log("read manual upload failures: " + uploads.size());
		return uploads;
	}

	private void resetManualUploadFailures() {
		SDKHelper.deleteFile(SyncService.this, "UploadFailures");
	}

	public void updateSyncNotification(String text) {
        updateSyncNotification(SyncService.this, text);
	}

    /**
     * From Android N only: cancels the FINISHED summary, builds an ongoing notification that opens
     * SyncStatsActivity and shows the text in full, creates its low-importance channel on Android
     * O and later, where creating an existing channel again only updates it, and posts it in the
     * foreground under SYNC.
     */
    public static void updateSyncNotification(Context context, String text) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return;
        String appName = context.getResources().getString(R.string.app_name);
// find the notification manager
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(FINISHED);
// find the notification object
        Intent intent = new Intent();
        intent.setClass(context, SyncStatsActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, SDKHelper.getImmutable());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_menu_upload).setContentTitle(appName).setContentText(text).setStyle(new NotificationCompat.BigTextStyle().bigText(text)).setWhen(System.currentTimeMillis())
                .setOngoing(true).setOnlyAlertOnce(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = SyncService.class.getName();
            NotificationChannel channel = new NotificationChannel(name, context.getResources().getString(R.string.settings_autostats), NotificationManager.IMPORTANCE_MIN);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId(name);
        }
        Notification notification = builder.build();
        startForegroundCompat(notificationManager, context, SYNC, notification, false);
    }


    /**
     * Does nothing below Android N, where updateSyncNotification posts nothing, or without a
     * service.
     */
    private static void stopSyncNotification(SyncService service) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return;
        if (service != null)
            service.stopForegroundCompat(SYNC, false);
	}

	/**
	 * progress above uploadCount signals the end of the queue: with no failures the FINISHED
	 * summary is cancelled and nothing posted, otherwise a dismissable failure summary is posted
	 * under FINISHED. Otherwise an ongoing progress notification goes into the foreground under
	 * UPLOADING. upload() passes (n + 1, n) at the end, so after three items the call is (4, 3).
	 */
	private void updateUploadNotification(int progress, int uploadCount, List<UploadData> failures, boolean showProgress) {
		String appName = getResources().getString(R.string.app_name);
// find the notification manager
		m_notificationManager.cancel(FINISHED);
// find the notification object
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_menu_upload).setContentTitle(appName+ " Upload")
		.setContentText(uploadCount > 1 ? "Starting upload of " + uploadCount + " photos" : "Starting upload of " + uploadCount + " photo").setWhen(System.currentTimeMillis());
        Notification notification = builder.build();
		if (notification != null) {
			Intent intent = new Intent();
			// showProgress picks the uploader screen's tab 1 as the tap target; otherwise the sync
			// statistics screen opens.
			if (showProgress) {
				intent.setClass(this, UploaderActivity.class);
				intent.putExtra("TAB", 1);
				intent.setAction("TAB");
			} else {
				intent.setClass(this, SyncStatsActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, SDKHelper.getImmutable());
			if (progress > uploadCount) {
				if (failures.isEmpty()) {
					m_notificationManager.cancel(FINISHED);
					return;
				}
                NotificationCompat.Builder failedBuilder = new NotificationCompat.Builder(this)
                        .setContentIntent(contentIntent)
                        .setSmallIcon(R.drawable.ic_menu_upload)
                        .setContentTitle(appName + " Upload Failed")
                        .setContentText("Upload failed for " + failures.size() + " photos")
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String name = this.getClass().getName();
                    NotificationChannel channel = new NotificationChannel(name, getResources().getString(R.string.menu_upload), NotificationManager.IMPORTANCE_LOW);
                    channel.enableVibration(false);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.createNotificationChannel(channel);
                    failedBuilder.setChannelId(name);
                }
                notification = failedBuilder.build();
                m_notificationManager.notify(FINISHED, notification);
			} else {
                NotificationCompat.Builder progressBuilder = new NotificationCompat.Builder(this)
                        .setContentIntent(contentIntent)
                        .setSmallIcon(R.drawable.ic_menu_upload)
                        .setContentTitle(appName + " Upload")
                        .setContentText("Uploading " + progress + " of " + uploadCount + " photos")
                        .setWhen(System.currentTimeMillis())
                        .setOngoing(true)
                        .setOnlyAlertOnce(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String name = this.getClass().getName();
                    NotificationChannel channel = new NotificationChannel(name, getResources().getString(R.string.menu_upload), NotificationManager.IMPORTANCE_LOW);
                    channel.enableVibration(false);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.createNotificationChannel(channel);
                    progressBuilder.setChannelId(name);
                }
                notification = progressBuilder.build();
				startForegroundCompat(UPLOADING, notification, true);
			}
		}
	}

	private void stopUploadNotification() {
		stopForegroundCompat(UPLOADING, true);
	}

	/**
	 * Drains m_uploads in order on the UploadSync thread with its own wake and WiFi locks,
	 * separate from the sync path's. Each entry is taken under the list lock, skipped if
	 * cancelled, uploaded and reported to its listener before and after. When the queue is
	 * exhausted the failures become the new queue and are persisted for the next onCreate, touched
	 * albums are refreshed and the notification stopped. m_uploadTask is cleared on each exit path
	 * so checkUploadData can schedule again.
	 */
	private void upload() {
        SelectAlbumActivity.checkLogging(SyncService.this);
        PowerManager.WakeLock wakeLock = null;
        WifiLock wifiLock = null;
		try {
			Bravazo.log("SyncService - starting uploads...");
			try {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gfolioWakeLock2");
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                    Bravazo.log("acquired wake lock");
                }
			} catch (Throwable t) {
			}
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
				try {
					WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "gfolioWifiLock2");
                    if (!wifiLock.isHeld()) {
                        wifiLock.acquire();
                        Bravazo.log("acquired wifi lock");
                    }
				} catch (Throwable t) {
				}
			// Failures persisted by the previous run are discarded now; this run's failures are
			// written when the queue drains.
			resetManualUploadFailures();
			if (m_cancelUploads) {
				Bravazo.log("m_cancelUploads is true, so exiting");
				m_uploadListeners = new HashMap<String, UploadListener>();
                m_uploadTask = null;
                return;
			}
			Account account = Account.restore(this);
			Bravazo instance = Bravazo.getInstance(this, account);
			boolean done = false;
			Map<String, Integer> albums = new HashMap<String, Integer>();
            int uploadsProgress = 0;
            List<UploadData> failures = new ArrayList<UploadData>();
			while (!done) {
				UploadData data = null;
                synchronized (m_uploads) {
                    // uploadsProgress indexes the live list, so entries appended by
                    // checkUploadData meanwhile are uploaded in the same run.
                    if (m_uploads == null || m_uploads.size() <= uploadsProgress) {
                        Bravazo.log("uploads complete, so exiting after " + uploadsProgress + " with upload size of " + m_uploads.size());
                        updateUploadNotification(uploadsProgress+1, uploadsProgress, failures, true);
                        done = true;
                        m_uploads = failures;
                    } else {
                        data = m_uploads.get(uploadsProgress);
                        uploadsProgress++;
                        // Shows the position of the entry being started against the current queue
                        // size, which can grow during the run.
                        updateUploadNotification(uploadsProgress, m_uploads.size(), failures, true);
                    }
                }
				if (done) {
					Bravazo.log("uploads finished, refreshing and exiting");
					m_uploadTask = null;
					m_uploadListeners = new HashMap<String, UploadListener>();
					try {
						refresh(instance, albums);
					} catch (Throwable t) {
						Bravazo.log("", t);
					}
                    if (m_uploadServiceListener != null)
                        m_uploadServiceListener.uploadsChanged();
					persistManualUploadFailures(failures);
					stopUploadNotification();
					return;
				}
				// A cancel from the binder ends the run before the next entry, without persisting
				// this run's failures.
				if (m_cancelUploads) {
					Bravazo.log("m_cancelUploads is true, so exiting");
					stopUploadNotification();
					m_uploadListeners = new HashMap<String, UploadListener>();
					refresh(instance, albums);
					m_uploadTask = null;
					return;
				}
				boolean cancelled = false;
				// Locks on the entry. A cancel(UploadData) from the binder either lands before
				// this check, so the entry is skipped, or after it is marked STATE_UPLOADING, so the upload goes
				// ahead.
				synchronized (data) {
					if (data.m_status == UploadData.STATE_STOP)
						cancelled = true;
					else
						data.m_status = UploadData.STATE_UPLOADING;
				}
				if (!cancelled) {
					try {
						if (m_uploadListeners != null) {
							UploadListener uploadListener = m_uploadListeners.get(data.m_url);
							if (uploadListener != null) {
								uploadListener.changed(data);
							}
						}
						SnapUploadOperations.upload(this, data);
					} catch (Throwable t) {
						// STATE_FAILED marks a failure. The check below collects such entries into failures,
						// which are persisted when the queue drains and read back by onCreate.
						data.m_status = UploadData.STATE_FAILED;
						String message = PhotoUtils.exceptionMessage(this, t, null);
						if (message != null)
                            data.m_error = message;
                        else if (t instanceof UserException) {
                            Throwable cause = t.getCause();
                            if (cause != null) {
                                data.m_error = cause.getMessage();
                            }
                            else {
                                data.m_error = getResources().getString(((UserException) t).getResourceText());
                            }
                        }
                        else {
                            data.m_error = t.getMessage();
                        }
						t.printStackTrace();
					}
				}
                // A cancelled entry keeps STATE_STOP and is not collected; only entries marked
                // STATE_FAILED become the next queue.
                if (data.m_status == UploadData.STATE_FAILED)
                    failures.add(data);
                if (m_uploadListeners != null) {
                    UploadListener uploadListener = m_uploadListeners.get(data.m_url);
                    if (uploadListener != null) {
                        uploadListener.changed(data);
                    }
                }
                // The map acts as a set of album ids, so refresh() reloads each touched album
                // once.
                albums.put(data.m_album, 0);
			}
		} catch (Throwable t) {
			Bravazo.log("", t);
			m_uploadTask = null;
			stopUploadNotification();
		} finally {
            try {
                if (wakeLock != null) {
                    wakeLock.release();
                }
                if (wifiLock != null) {
                    wifiLock.release();
                }
            } catch (Throwable t3) {
            }
		}
	}

    /**
     * Reloads the album list, then the images of each album id the run touched, using a bare
     * folder album carrying only the id. A UserException stops the remaining reloads and is
     * printed.
     */
    public void refresh(Bravazo instance, Map<String, Integer> albums) {
		Iterator<String> ids = albums.keySet().iterator();
		try {
			instance.getAlbums(this, 0, true, LocalTabHelper.TYPE_SERVICE);
			while (ids.hasNext()) {
				String id = ids.next();
				SnapAlbum album = new SnapAlbum();
				album.put("id", id);
				album.put("type", "folder");
				instance.getImages(this, album, 0, true, null);
			}
		} catch (UserException e1) {
			e1.printStackTrace();
		}
	}

}
