package com.bravazo.gfolio;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.renderscript.RenderScript;
import android.util.TypedValue;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the whole app: where files and pictures are kept, the session values,
 * the kind of device and network, and small window and menu chores.
 *
 * Storage layout:
 * - private files (account file, album lists, caches of the service tab) sit in the app's files
 *   folder, in a folder "USER_<user>" for each account named by the pref "currentUser" (none for
 *   the default account), so each account keeps its own;
 * - offline copies sit under the data directory (pref "dataDirectory", by default the app's
 *   external files folder) in getStorageLocation: "gfolio/files/USER_<user>/" (or
 *   "gfolio/files/"), the folder DeleteAccountAsyncTask removes with an account;
 * - pictures that are only viewed go to the same folder while offline sync (pref "synchronize")
 *   is on, else to "photos" in the app's cache folder, which ensurePhotoCacheSize keeps small.
 */
public class SDKHelper {
	public static final int VERSION = Build.VERSION.SDK_INT;

	private static final String SESSION = "session";
	private static final String SESSION_TIME = "sessionTime";

	private static RenderScript sRenderScript = null;

	//----------------------------------------------------------------------------------------------
	// Preferences and session values

	public static void commit(SharedPreferences.Editor editor) {
		// apply() updates the values in memory at once and writes them in the background.
		editor.apply();
	}

	/**
	 * Session values live in their own preferences file, apart from the settings.
	 */
	private static SharedPreferences session(Context context) {
		return context.getSharedPreferences(SESSION, Context.MODE_PRIVATE);
	}

	public static String getSessionString(Context context, String key) {
		return getSessionString(context, key, null);
	}

	public static String getSessionString(Context context, String key, String defaultValue) {
		return session(context).getString(key, defaultValue);
	}

	/**
	 * A null value removes the key, so the next read gets the caller's default.
	 */
	public static void setSessionString(Context context, String key, String value) {
		SharedPreferences.Editor editor = session(context).edit();
		if (value == null)
			editor.remove(key);
		else
			editor.putString(key, value);
		commit(editor);
	}

	public static boolean getSessionBoolean(Context context, String key) {
		return getSessionBoolean(context, key, false);
	}

	public static boolean getSessionBoolean(Context context, String key, boolean defaultValue) {
		return session(context).getBoolean(key, defaultValue);
	}

	public static void setSessionBoolean(Context context, String key, boolean value) {
		commit(session(context).edit().putBoolean(key, value));
	}

	/**
	 * When the session token was last refreshed; 0 when never, so the next login refreshes it.
	 */
	public static long getSessionTime(Context context) {
		return session(context).getLong(SESSION_TIME, 0);
	}

	public static void setSessionTime(Context context) {
		commit(session(context).edit().putLong(SESSION_TIME, System.currentTimeMillis()));
	}

	public static void deleteSessionTime(Context context) {
		commit(session(context).edit().remove(SESSION_TIME));
	}

	//----------------------------------------------------------------------------------------------
	// Private files of the current account

	private static String currentUser(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("currentUser", null);
	}

	private static File userFilesDir(Context context) {
		String user = currentUser(context);
		if (user == null)
			return context.getFilesDir();
		return new File(context.getFilesDir(), "USER_" + Uri.encode(user));
	}

	public static File getFileStreamPath(Context context, String name) {
		return new File(userFilesDir(context), name);
	}

	public static FileInputStream openFileInput(Context context, String name) throws FileNotFoundException {
		return new FileInputStream(getFileStreamPath(context, name));
	}

	/**
	 * Context.MODE_APPEND appends; any other mode starts the file anew.
	 */
	public static FileOutputStream openFileOutput(Context context, String name, int mode) throws FileNotFoundException {
		File dir = userFilesDir(context);
		dir.mkdirs();
		return new FileOutputStream(new File(dir, name), (mode & Context.MODE_APPEND) != 0);
	}

	public static boolean deleteFile(Context context, String name) {
		return getFileStreamPath(context, name).delete();
	}

	//----------------------------------------------------------------------------------------------
	// Where pictures are kept

	/**
	 * Ends with "/", as callers append the storage location to it.
	 */
	public static String getDefaultDataDirectory(Context context) {
		File dir = context.getExternalFilesDir(null);
		if (dir == null)
			dir = context.getFilesDir();
		return dir.getAbsolutePath() + "/";
	}

	public static String getDataDirectoryProperty(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("dataDirectory", getDefaultDataDirectory(context));
	}

	/**
	 * The current account's folder under the data directory, ending with "/".
	 */
	public static String getStorageLocation(Context context) {
		String user = currentUser(context);
		return Constants.LOG_TAG + "/files/" + (user == null ? "" : "USER_" + Uri.encode(user) + "/");
	}

	public static File[] getExternalFilesDirs(Context context) {
		return context.getExternalFilesDirs(null);
	}

	/**
	 * Where saved pictures go: the shared Download folder.
	 */
	public static String getDownloadDirectory(Context context) {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
	}

	/**
	 * Viewed pictures go to the cache folder only while offline sync is off; with it on they join
	 * the offline copies.
	 */
	public static boolean usesPhotoCacheStorage(Context context) {
		return !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("synchronize", true);
	}

	private static File getPhotoCacheRoot(Context context) {
		File dir = context.getExternalCacheDir();
		if (dir == null)
			dir = context.getCacheDir();
		return new File(dir, "photos");
	}

	public static File getPhotoStorageRoot(Context context) {
		if (usesPhotoCacheStorage(context))
			return getPhotoCacheRoot(context);
		return new File(getDataDirectoryProperty(context) + getStorageLocation(context));
	}

	public static void initPhotoStorageLocation(Context context) {
		getPhotoStorageRoot(context).mkdirs();
	}

	/**
	 * path is relative, e.g. ".<album>/.<image>/" or ".<album>/.thumbnail".
	 */
	public static File getOfflinePhotoFile(Context context, String path) {
		return new File(getDataDirectoryProperty(context) + getStorageLocation(context) + path);
	}

	public static File getPhotoFile(Context context, String path) {
		return new File(getPhotoStorageRoot(context), path);
	}

	/**
	 * An offline copy that holds data wins; otherwise the file in the photo storage, which may
	 * not exist yet (callers download into it).
	 */
	public static File getExistingPhotoFile(Context context, String path) {
		File offline = getOfflinePhotoFile(context, path);
		if (offline.length() > 0)
			return offline;
		return getPhotoFile(context, path);
	}

	public static File getExistingPhotoDirectory(Context context, String path) {
		File offline = getOfflinePhotoFile(context, path);
		if (offline.isDirectory())
			return offline;
		return getPhotoFile(context, path);
	}

	/**
	 * Trims the photo cache folder: files older than ttl milliseconds go (ttl 0 or less sets no
	 * age), then the oldest go while the free space is below Constants.getReserveSpace.
	 */
	public static void ensurePhotoCacheSize(Context context, long ttl) {
		File root = getPhotoCacheRoot(context);
		List<File> files = new ArrayList<File>();
		listFiles(root, files);
		long now = System.currentTimeMillis();
		List<File> kept = new ArrayList<File>();
		for (File f : files) {
			if (ttl > 0 && now - f.lastModified() > ttl)
				f.delete();
			else
				kept.add(f);
		}
		if (root.exists()) {
			Collections.sort(kept, new Comparator<File>() {
				public int compare(File a, File b) {
					return Long.compare(a.lastModified(), b.lastModified());
				}
			});
			StatFs statFs = new StatFs(root.getPath());
			long free = statFs.getAvailableBytes();
			long reserve = Constants.getReserveSpace(context, statFs.getTotalBytes());
			for (int i = 0; i < kept.size() && free < reserve; ++i) {
				File f = kept.get(i);
				long length = f.length();
				if (f.delete())
					free += length;
			}
		}
	}

	private static void listFiles(File dir, List<File> out) {
		File[] list = dir.listFiles();
		if (list == null)
			return;
		for (File f : list) {
			if (f.isDirectory())
				listFiles(f, out);
			else
				out.add(f);
		}
	}

	//----------------------------------------------------------------------------------------------
	// Device and network

	public static boolean isTV(Context context) {
		UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
			return true;
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
	}

	public static boolean isTablet() {
		return isTablet(Resources.getSystem().getConfiguration());
	}

	public static boolean isTablet(Context context) {
		return isTablet(context.getResources().getConfiguration());
	}

	private static boolean isTablet(Configuration configuration) {
		return (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isChromebook(Context context) {
		PackageManager pm = context.getPackageManager();
		return pm.hasSystemFeature("org.chromium.arc") || pm.hasSystemFeature("org.chromium.arc.device_management");
	}

	public static boolean isEnglish() {
		return "en".equals(Locale.getDefault().getLanguage());
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	/**
	 * The active network is Wi-Fi, as SyncService checks it.
	 */
	public static boolean isWIFI(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Videos play on a SurfaceView in every orientation unless the device is a low-RAM one.
	 */
	public static boolean accelerateVideos(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		return am != null && !am.isLowRamDevice();
	}

	/**
	 * The gallery has a light look when its activity does not run in night mode.
	 */
	public static boolean isLightGallery(Activity activity) {
		int night = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		return night != Configuration.UI_MODE_NIGHT_YES;
	}

	public static int getImmutable() {
		return VERSION >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
	}

	/**
	 * dp to pixels on this screen.
	 */
	public static int scaleToDPI(Context context, int dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
	}

	public static synchronized RenderScript getRenderscript(Context context) {
		if (sRenderScript == null)
			sRenderScript = RenderScript.create(context.getApplicationContext());
		return sRenderScript;
	}

	//----------------------------------------------------------------------------------------------
	// Windows, menus and action modes

	/**
	 * While the app lock is on, the window is kept out of screenshots and the recents thumbnail.
	 */
	public static void setPrivateWindow(Activity activity) {
		if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("lock", false))
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
	}

	public static void homeUp(Activity activity) {
		if (activity instanceof AppCompatActivity) {
			androidx.appcompat.app.ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
			if (bar != null)
				bar.setDisplayHomeAsUpEnabled(true);
		} else if (activity.getActionBar() != null) {
			activity.getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Shows the overflow menu even on devices with a menu key, by clearing the framework's
	 * permanent-menu-key flag; where the framework refuses, the menu stays as it is.
	 */
	public static void enableOverflowMenu(Activity activity) {
		try {
			ViewConfiguration config = ViewConfiguration.get(activity);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			menuKeyField.setAccessible(true);
			menuKeyField.setBoolean(config, false);
		} catch (Throwable ignore) {
		}
	}

	public static void invalidateOptionsMenu(Activity activity) {
		activity.invalidateOptionsMenu();
	}

	/**
	 * Starts the multi-select bar; the result is the androidx ActionMode.
	 */
	public static Object startActionMode(ThumbnailActivity activity) {
		return activity.startSupportActionMode(new MultiSelectActionMode(activity));
	}

	public static void invalidateActionMode(Object actionMode) {
		if (actionMode instanceof ActionMode)
			((ActionMode) actionMode).invalidate();
	}

	/**
	 * Tints the fast-scroll thumb. The list keeps it in private fields; where they cannot be
	 * reached the thumb keeps its colour.
	 */
	public static void setFastScrollThumbColor(AbsListView list, int color) {
		try {
			Field scrollerField = AbsListView.class.getDeclaredField("mFastScroll");
			scrollerField.setAccessible(true);
			Object scroller = scrollerField.get(list);
			if (scroller == null)
				return;
			Field thumbField = scroller.getClass().getDeclaredField("mThumbImage");
			thumbField.setAccessible(true);
			((ImageView) thumbField.get(scroller)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
		} catch (Throwable ignore) {
		}
	}

	//----------------------------------------------------------------------------------------------
	// Pictures

	public static void setHighQuality(BitmapFactory.Options options) {
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inDither = false;
	}

	/**
	 * The EXIF orientation code as text ("1" to "8"), or null when the file has none.
	 */
	public static String getPhotoOrientation(String path) {
		try {
			return new ExifInterface(path).getAttribute(ExifInterface.TAG_ORIENTATION);
		} catch (IOException e) {
			return null;
		}
	}

	private static final String[] EXIF_TAGS = new String[] {
		ExifInterface.TAG_APERTURE_VALUE,
		ExifInterface.TAG_COPYRIGHT,
		ExifInterface.TAG_DATETIME,
		ExifInterface.TAG_DATETIME_DIGITIZED,
		ExifInterface.TAG_DATETIME_ORIGINAL,
		ExifInterface.TAG_EXPOSURE_BIAS_VALUE,
		ExifInterface.TAG_EXPOSURE_TIME,
		ExifInterface.TAG_F_NUMBER,
		ExifInterface.TAG_FLASH,
		ExifInterface.TAG_FOCAL_LENGTH,
		ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM,
		ExifInterface.TAG_GPS_ALTITUDE,
		ExifInterface.TAG_GPS_ALTITUDE_REF,
		ExifInterface.TAG_GPS_DATESTAMP,
		ExifInterface.TAG_GPS_LATITUDE,
		ExifInterface.TAG_GPS_LATITUDE_REF,
		ExifInterface.TAG_GPS_LONGITUDE,
		ExifInterface.TAG_GPS_LONGITUDE_REF,
		ExifInterface.TAG_GPS_PROCESSING_METHOD,
		ExifInterface.TAG_GPS_TIMESTAMP,
		ExifInterface.TAG_IMAGE_DESCRIPTION,
		ExifInterface.TAG_ISO_SPEED_RATINGS,
		ExifInterface.TAG_MAKE,
		ExifInterface.TAG_METERING_MODE,
		ExifInterface.TAG_MODEL,
		ExifInterface.TAG_ORIENTATION,
		ExifInterface.TAG_SATURATION,
		ExifInterface.TAG_SOFTWARE,
		ExifInterface.TAG_COLOR_SPACE,
		ExifInterface.TAG_WHITE_BALANCE,
	};

	/**
	 * Copies the EXIF tags of one JPEG onto another (a resized copy); the picture size tags are
	 * left as the copy has them.
	 */
	public static void copyEXIF(String from, String to) throws IOException {
		ExifInterface source = new ExifInterface(from);
		ExifInterface target = new ExifInterface(to);
		for (String tag : EXIF_TAGS) {
			String value = source.getAttribute(tag);
			if (value != null)
				target.setAttribute(tag, value);
		}
		target.saveAttributes();
	}

	/**
	 * The display name of a content URI, else its last path segment.
	 */
	public static String getFileName(Context context, Uri uri) {
		if ("content".equals(uri.getScheme())) {
			Cursor cursor = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst() && !cursor.isNull(0))
						return cursor.getString(0);
				} finally {
					cursor.close();
				}
			}
		}
		return uri.getLastPathSegment();
	}
}
