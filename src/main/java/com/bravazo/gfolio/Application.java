/*
 * Starts process-wide services when the app process begins and keeps the interface locale in step
 * with the "english" preference. onCreate stores the instance and context in static fields, starts
 * CrashlyticUtils and Analytics, loads remote config, sets up in-app purchases by flavour and
 * store, and records the screen size. It then applies the locale, lock, theme and auto-upload
 * preferences and schedules background sync. refreshLocale and onConfigurationChanged share
 * oldLocale, which holds the locale in effect before English was forced so it can be put back
 * later.
 */
package com.bravazo.gfolio;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.renderscript.RenderScript;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.multidex.MultiDexApplication;

import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.bravazo.gfolio.operations.SnapBasicOperations;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.gfolio.tasks.AltLoginAsyncTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.BitmapUtils;
import com.bravazo.sharedlibrary.CrashlyticUtils;
import com.bravazo.sharedlibrary.ExoUtils;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.SystemUtils;

import java.util.Locale;

public class Application extends MultiDexApplication
{
	/**
	 * Locale to restore once English is no longer forced; null means there is nothing to restore.
	 * refreshLocale fills it only when it is null, so a second forcing pass does not overwrite it
	 * with English.
	 */
	private Locale oldLocale = null;

	/**
	 * Assigned at the start of onCreate; null until the application object has been created.
	 */
	public static Application sInstance = null;
	public RenderScript mRenderScript = null;
	public static Object sRenderScriptLock = new Object();


	/**
	 * Reapplies forced English after a system configuration change, since the new configuration
	 * carries the system locale. English is forced when the "english" preference is on, or on the
	 * Amazon store build while "introDialog" is still true (its default). Otherwise a saved
	 * oldLocale is put back and cleared. Only a copy of newConfig is edited.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Configuration configuration = new Configuration(newConfig);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (((Constants.AMAZON_STORE && prefs.getBoolean("introDialog", true)) || prefs.getBoolean("english", false))
			&& !newConfig.locale.equals(Locale.ENGLISH))
		{
			configuration.locale = Locale.ENGLISH;
			Locale.setDefault(Locale.ENGLISH);
			getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());
		}
		else if (oldLocale != null)
		{
			configuration.locale = oldLocale;
			Locale.setDefault(newConfig.locale);
			oldLocale = null;
			getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Stored before every other step here, so the remaining startup code can reach the
		// application object and context statically.
		sInstance = this;
		SharedConstants.APPLICATION_CONTEXT = getApplicationContext();
		SDKHelper.initPhotoStorageLocation(getApplicationContext());

		// NFOLIO builds pass tag "N" to CrashlyticUtils and set SharedConstants.NO_BUSINESS; other
		// builds pass "G".
		if (Constants.NFOLIO)
		{
			CrashlyticUtils.start(this, "N");
			SharedConstants.NO_BUSINESS = true;
		}
		else
		{
			CrashlyticUtils.start(this, "G");
		}

		Analytics.init(getApplicationContext(), SystemUtils.de("b64:MjYueDg4KiNDIiI+eS0jMjBCL38="));
		SelectAlbumActivity.checkLogging(getApplicationContext());

		RemoteConfig.remoteConfig().setDefaultsAsync(R.xml.remote_config_defaults);
		RemoteConfig.remoteConfig().fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>()
		{
			// Runs on completion whether or not the fetch succeeded, since task.isSuccessful() is
			// not checked; until then both constants keep their previous values.
			@Override
			public void onComplete(Task<Boolean> task)
			{
				Bravazo.log("Remote config onComplete");
				// The int cast drops any fractional part. For the free-space value below, 500
				// megabytes × 0x100000 gives 524,288,000 bytes.
				Constants.MAX_ALBUM_SIZE = (int) RemoteConfig.number("max_album_size");
				// remote value is in megabytes
				Constants.TV_RESERVE_FREE_SPACE = RemoteConfig.number("tv_reserve_free_space") * 0x100000L;
			}
		});

		// One of four argument strings is chosen by flavour (NFOLIO or not) and store, and the
		// third argument is true only on the Amazon store build.
		if (Constants.NFOLIO)
		{
			if (Constants.AMAZON_STORE)
			{

				IAP.init(getApplicationContext(), SystemUtils.de("b64:AB0TQCw0FAIxAzc8WCIwGhY+OmYWISIxMhsZPW82HBg="), true);
			}
			else
			{
				IAP.init(getApplicationContext(), SystemUtils.de("b64:Bh8GSSwGKRQQHTohYi0nPwU5BnkSGjYoECY+AUk3Bxg="), false);
			}
		}
		else
		{
			if (Constants.AMAZON_STORE)
			{
				IAP.init(getApplicationContext(), SystemUtils.de("b64:AB0TQCwXAxQOJS0OVjgyOBUmImwRJBgxIDY6E14qHB4="), true);
			}
			else
			{
				IAP.init(getApplicationContext(), SystemUtils.de("b64:Bh8GSSwJLSUtNyQjWgUsIjI5K3sYBxs3HwcVIHoIFQA="), false);
			}
		}

		ExoUtils.initPool(getApplicationContext());

		// If the display lookup fails, the error is only logged and SCREEN_WIDTH and SCREEN_HEIGHT
		// keep their prior values.
		try
		{
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics displayMetrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(displayMetrics);
			SharedConstants.SCREEN_WIDTH = displayMetrics.widthPixels;
			SharedConstants.SCREEN_HEIGHT = displayMetrics.heightPixels;
		}
		catch (Throwable t)
		{
			Bravazo.log("", t);
		}

		if (Constants.NFOLIO)
		{
			if (!Constants.AMAZON)
			{
				// installIfNeeded blocks, so the security provider update runs on its own thread.
				// It is not attempted on Amazon builds, and a failure is only logged.
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							ProviderInstaller.installIfNeeded(getApplicationContext());
						}
						catch (Throwable t)
						{
							Bravazo.log("Unable to update certs", t);
						}
					}
				}).start();
			}
			IAP.registerExisting(getApplicationContext());
		}
		else
		{
			// If the remote flag iap_free is on, the existing registration is used directly.
			// Otherwise a non-Amazon build that is already registered reuses that registration.
			// Every other case first grants the standard entitlement in preferences, then
			// registers with the store when the device is online.
			if (!RemoteConfig.bool("iap_free"))
			{
				try
				{
					if (!Constants.AMAZON && IAP.isRegistered(this))
					{
						IAP.registerExisting(this);
					}
					else
					{
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean(IAP.ENTITLEMENT_STANDARD, true);
						editor.apply();
						if (SDKHelper.isConnected(getApplicationContext()))
						{
							if (Constants.AMAZON_STORE)
							{
								IAP.registerAmazon(getApplicationContext());
							}
							else
							{
								// Google Play registration runs on a worker thread because it
								// first logs in with the restored account. It is skipped when
								// "invalid_grant" is set, when no account is stored, or when the
								// account yields no user name.
								new Thread(new Runnable()
								{
									@Override
									public void run()
									{
										try
										{
											if (!prefs.getBoolean("invalid_grant", false))
											{
												Account account = Account.restore(getApplicationContext());
												if (account != null)
												{
													SnapBasicOperations.login(getApplicationContext(), account);
													String email = AltLoginAsyncTask.getUserName(account);
													if (email != null)
													{
														Thread.sleep(250);
														IAP.registerGooglePlay(getApplicationContext(), email);
													}
												}
											}
										}
										catch (Throwable t)
										{
											try
											{
												Bravazo.log("", t);
											}
											catch (Throwable t1)
											{
												Bravazo.log("", t1);
											}
										}
									}
								}).start();
							}
						}
					}
				}
				catch (Throwable t)
				{
					Bravazo.log("", t);
				}
			}
			else
			{
				IAP.registerExisting(getApplicationContext());
			}
		}

		refreshLocale();

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

		if (Constants.AMAZON_DEVICE)
		{
			// restart the daydream if it was launched recently
			long last = sharedPref.getLong("dream_launch", 0);
			// Example: a launch 30,000 ms ago with daydream_restart at 60,000 restarts the dream.
			// A missing value of 0 makes the difference the whole epoch time, so no restart
			// happens unless the setting is larger than that.
			if (System.currentTimeMillis() - last < RemoteConfig.number("daydream_restart"))
			{
				DreamService dream = new DreamService();
				dream.mRestart = true;
				dream.onDreamingStarted();
			}
		}
		SharedPreferences.Editor editor = sharedPref.edit();
		// Written true on every launch, replacing any earlier false.
		editor.putBoolean("enable_local_photos", true);
		SDKHelper.commit(editor);

		// When "lock" is on, the app lock is set up again at each process start and the stored
		// LAST_ACTIVE_MILLIS is reset to 0.
		if (sharedPref.getBoolean("lock", false))
		{
			enableLock(getBaseContext());
			editor = sharedPref.edit();
			editor.putLong("LAST_ACTIVE_MILLIS", 0);
			SDKHelper.commit(editor);
		}

		// TV devices get theme "20" only while no theme is stored, so a later user choice is kept.
		if (SDKHelper.isTV(this) && sharedPref.getString("theme", null) == null)
		{
			editor = sharedPref.edit();
			editor.putString("theme", "20");
			SDKHelper.commit(editor);
		}

		// Runs once on Android 10 and above for users with auto-upload on. initAutoUpload marks it
		// as done, and autouploadtime gets the current time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !sharedPref.getBoolean("initAutoUpload", false) && sharedPref.getBoolean("autoupload", false))
		{
			editor = sharedPref.edit();
			editor.putLong("autouploadtime", System.currentTimeMillis());
			editor.putBoolean("initAutoUpload", true);
			SDKHelper.commit(editor);
		}

		// SyncWorker is scheduled only on API 24 and above. There WifiReceiver is registered here,
		// since connectivity changes no longer reach receivers declared in the manifest.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			SyncWorker.schedule(getBaseContext());
			registerReceiver(new WifiReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	/**
	 * Registers SnapAppLockActivity as the lock screen with the app icon as logo. The 60,000 ms
	 * (one minute) timeout counts only while the app is in the background. Also called from
	 * onCreate when the "lock" preference is set.
	 */
	public static void enableLock(Context context)
	{
		LockManager<SnapAppLockActivity> lockManager = LockManager.getInstance();
		lockManager.enableAppLock(context, SnapAppLockActivity.class);
		lockManager.getAppLock().setTimeout(60000);
		lockManager.getAppLock().setOnlyBackgroundTimeout(true);
		lockManager.getAppLock().setLogoId(R.drawable.icon);
	}

	/**
	 * TRIM_MEMORY_RUNNING_LOW and every higher level trigger the cleanup, including UI hidden,
	 * background and complete; RUNNING_MODERATE does not. Each step has its own try, so a failure
	 * in one does not skip the rest.
	 */
	@Override
	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
		if (level >= TRIM_MEMORY_RUNNING_LOW)
		{
			try
			{
				BitmapUtils.cancelPendingBlurs();
			}
			catch (Throwable t)
			{
				Bravazo.log("", t);
			}
			try
			{
				Prefetcher.cancelAll();
			}
			catch (Throwable t)
			{
				Bravazo.log("", t);
			}
			try
			{
				Bravazo.clearAlbumBitmapCache();
				Bravazo.m_bitmaps.trimMemory();
			}
			catch (Throwable t)
			{
				Bravazo.log("", t);
			}
		}
	}


	/**
	 * Forces English when "english" is on and the resources are not already English, saving the
	 * default locale first if none is saved. When "english" is off and a locale is saved, restores
	 * it and clears oldLocale. Any other state leaves everything unchanged, so repeated calls have
	 * no further effect.
	 */
	public void refreshLocale()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Configuration configuration = new Configuration(getBaseContext().getResources().getConfiguration());
		if (prefs.getBoolean("english", false) && !configuration.locale.equals(Locale.ENGLISH))
		{
			if (oldLocale == null)
			{
				oldLocale = Locale.getDefault();
			}
			Locale.setDefault(Locale.ENGLISH);
			configuration.locale = Locale.ENGLISH;
			getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());
		}
		else if (!prefs.getBoolean("english", false) && oldLocale != null)
		{
			Locale.setDefault(oldLocale);
			configuration.locale = oldLocale;
			oldLocale = null;
			getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());
		}
	}
}
