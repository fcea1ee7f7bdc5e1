/*
 * Loads, caches and sorts album and image lists for four kinds of source (a Google Drive based
 * service, local storage, network shares and DLNA servers), and downloads and caches the bitmaps
 * for their items. Each album list and each per-album image list is kept in memory and in a
 * gzipped JSON file in app storage. A list is fetched online only when neither copy exists, when
 * the caller forces a reload, or when the album is a search. One shared instance per account is
 * obtained through getInstance. For DLNA, a single background executor runs at most one metadata
 * refresh at a time. Per-album refresh state, a generation counter and weakly held listeners sit
 * behind one lock, and results are announced to the listeners on the main thread.
 */
package com.bravazo.gfolio.operations;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.NaturalKey;
import com.google.api.services.drive.Drive;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bravazo.gfolio.Application;
import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.GalleryActivity;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapComment;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.data.SnapStatistics;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.http.HttpHelpers;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.gfolio.storage.ImageCache;
import com.bravazo.sharedlibrary.BitmapUtils;
import com.bravazo.sharedlibrary.ContractVerifyingComparator;
import com.bravazo.sharedlibrary.DLNAConnection;
import com.bravazo.sharedlibrary.DLNADiscoverConnections;
import com.bravazo.sharedlibrary.DLNAItem;
import com.bravazo.sharedlibrary.DLNALoadMedia;
import com.bravazo.sharedlibrary.LoadLocalAlbums;
import com.bravazo.sharedlibrary.LoadLocalBitmap;
import com.bravazo.sharedlibrary.LoadLocalPhotos;
import com.bravazo.sharedlibrary.LoadSMBPhotos;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.LocationUtils;
import com.bravazo.sharedlibrary.Logger;
import com.bravazo.sharedlibrary.MetaUtils;
import com.bravazo.sharedlibrary.NASort;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RefreshUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.SystemUtils;
import com.bravazo.sharedlibrary.VideoPosterRequestContext;
import com.bravazo.sharedlibrary.database.PhotoMetadata;
import com.bravazo.sharedlibrary.tasks.ICancelTask;

import java.util.TimeZone;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-account facade over the album, image, comment, upload and bitmap operations. The DLNA
 * refresh machinery is static, so it is shared by every instance, while the album and image list
 * caches belong to each instance.
 */
public class Bravazo {
	/**
	 * Current shared instance. getInstance replaces it when the account differs, and
	 * clearMemoryCaches sets it to null so the next getInstance reloads every album file from
	 * disk.
	 */
	public static Bravazo INSTANCE = null;

	/**
	 * Unused in this class, as is CONTACT_IMAGES below.
	 */
	public static final String	GROUP_IMAGES = "GROUP_IMAGES";
	public static final String	CONTACT_IMAGES = "CONTACT_IMAGES";
	/**
	 * Name of the gzipped contact list file. getRandomThumbnailFilename also treats it as a
	 * special album id and answers it with a contact icon.
	 */
	public static final String	FILE_CONTACTS ="CONTACTLIST";
	/**
	 * Used only as a special album id in getRandomThumbnailFilename, which answers it with a group
	 * icon.
	 */
	public static final String	FILE_GROUPS ="GROUPLIST";
	/**
	 * Prefix of the per-contact album file. The user name is appended, so user "bob" is stored in
	 * "CONTACT_bob".
	 */
	public static final String	FILE_CONTACTALBUMS ="CONTACT_";
	/**
	 * Prefix of each image list file. getImages appends "_" and the album id, so album "xyz" is
	 * stored in "IMAGES_xyz".
	 */
	public static final String	FILE_IMAGES = "IMAGES";
	/**
	 * Window in which a recorded DLNA refresh attempt for a folder counts as recent. The two
	 * download recovery methods do not start another refresh for that folder within it. For
	 * example, an attempt made 10 s ago is still recent, and one made 16 s ago is not.
	 */
	private static final long DLNA_REFRESH_BURST_COOLDOWN_MS = 15000L;
	/**
	 * Caps both m_images and m_dlnaAlbumRefreshStates. Adding a ninth entry evicts one entry, so
	 * each map holds at most eight albums.
	 */
	private static final int MAX_IMAGE_CACHE_ENTRIES = 8;
	/**
	 * The one DLNA refresh currently in flight, shared by all instances. It is read and written
	 * only under m_dlnaRefreshStateLock and is cleared by finishDLNAAlbumRefresh.
	 */
	private static DLNAAlbumRefreshFlight m_dlnaAlbumRefresh = null;
	/**
	 * Increases by one each time rememberDLNAAlbumSnapshot stores a snapshot.
	 * publishDLNAAlbumRefresh compares it so that it never announces a state older than the one it
	 * was scheduled for.
	 */
	private static long m_dlnaAlbumRefreshGeneration = 0;
	/**
	 * Guards m_dlnaAlbumRefresh, the generation counter, the per-album state map, each state's
	 * fields and the listener list.
	 */
	private static final Object m_dlnaRefreshStateLock = new Object();
	/**
	 * Per-album DLNA refresh state keyed by dlnaRefreshKey. The third constructor argument true
	 * makes the map access-ordered, so get() moves an entry to the end. Once a ninth key is added,
	 * the least recently used one is dropped together with its snapshot and timestamps.
	 */
	private static final LinkedHashMap<String, DLNAAlbumRefreshState> m_dlnaAlbumRefreshStates =
		new LinkedHashMap<String, DLNAAlbumRefreshState>(
			MAX_IMAGE_CACHE_ENTRIES + 1,
			0.75f,
			true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, DLNAAlbumRefreshState> eldest)
			{
				return size() > MAX_IMAGE_CACHE_ENTRIES;
			}
		};
	/**
	 * Listeners are held through WeakReference, so registering does not keep them alive. Cleared
	 * references are pruned on add, on remove and on each publication.
	 */
	private static final List<WeakReference<DLNAAlbumRefreshListener>> m_dlnaAlbumRefreshListeners =
		new ArrayList<WeakReference<DLNAAlbumRefreshListener>>();
	/**
	 * Bound to the main looper, so every listener callback runs on the UI thread.
	 */
	private static final Handler m_dlnaAlbumRefreshHandler =
		new Handler(Looper.getMainLooper());
	/**
	 * Runs performDLNAAlbumRefresh for the current flight. It has a single worker thread and a
	 * queue of one slot. That slot can hold a new flight submitted while the worker is still
	 * returning from the previous flight's done().
	 */
	private static final ThreadPoolExecutor m_dlnaAlbumRefreshExecutor =
		createDLNAAlbumRefreshExecutor();
	/**
	 * Serialises the read-then-write of reverse-geocoded locations in loadMetadata, so two threads
	 * do not both look up the same coordinates.
	 */
	private static final Object mGeoLock = new Object();

	/**
	 * Process-wide bitmap cache shared by every instance. It also holds the album cover bitmaps
	 * used by the album cache methods.
	 */
	public static ImageCache m_bitmaps = new ImageCache();
	/**
	 * Matches the run of digits at the start of a name. extractLeadingNumber uses it.
	 */
	static Pattern pattern = Pattern.compile("^\\d+");

	private Account							m_account = null;
	private Context							m_context = null;

	/**
	 * Root album lists by source type. Each is loaded from its gzipped file in the constructor or
	 * in getAlbums, and is replaced when a fresh list is fetched online.
	 */
	private JSONArray						m_serviceAlbums = null;
	private JSONArray						m_localAlbums = null;
	private JSONArray						m_networkAlbums = null;
	/**
	 * Name of the file that m_networkAlbums came from. getAlbums reuses the in-memory network list
	 * only while the current network album file name still equals this value.
	 */
	private String							m_networkAlbumName = null;
	/**
	 * DLNA root albums. They are loaded at construction only when Constants.NFOLIO is set.
	 */
	private JSONArray						m_dlnaAlbums = null;
	/**
	 * Name of the file that m_dlnaAlbums came from. Like m_networkAlbumName, a different current
	 * file name forces a reload from disk.
	 */
	private String							m_dlnaAlbumName = null;
	/**
	 * Raw per-album image lists keyed by album id. The map is insertion-ordered and not
	 * access-ordered, so the ninth put evicts the oldest inserted album. Values are SoftReference,
	 * so the garbage collector may clear them under memory pressure, and getImages then falls back
	 * to the list file.
	 */
	private Map<String, SoftReference<List<SnapImage>>> m_images =
		Collections.synchronizedMap(new LinkedHashMap<String, SoftReference<List<SnapImage>>>()
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, SoftReference<List<SnapImage>>> eldest)
			{
				return size() > MAX_IMAGE_CACHE_ENTRIES;
			}
		});
	/**
	 * Strong reference to the raw list most recently built by getImages. That list therefore stays
	 * reachable even if its SoftReference in m_images would otherwise be cleared.
	 */
	private List<SnapImage> m_lastUsed = null;
	private String							m_owner = "";
	/**
	 * Set while ensureSpace is deleting files or shrinking the photo cache. Calls that find it set
	 * skip the cleanup.
	 */
	public boolean							mFreeingSpace = false;
	/**
	 * Read from remote config once per instance. ensureSpace uses it both as the minimum interval
	 * between space checks and as the age beyond which cached photo files may be deleted.
	 */
	long 									STORAGE_TTL = RemoteConfig.number("storage_ttl");

	/**
	 * Parses modifiedDate values such as 2020-01-02T03:04:05.678Z. SimpleDateFormat is not
	 * thread-safe, so every use synchronizes on the parser. getImages sets its time zone to GMT
	 * before parsing.
	 */
	private static SimpleDateFormat sDateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

	/**
	 * getImage clears this flag before reading a bitmap, and retries the download only if the flag
	 * is still false after a failed read.
	 */
	static boolean oom = false;
	/**
	 * Set to true by ensureSpace when free space falls below the reserve in the non-cache storage
	 * mode.
	 */
	public static boolean mLowSpace = false;

	/**
	 * Preloads each root album list that already exists on disk, so the first getAlbums call can
	 * answer without going online. A missing file is silently skipped. Any other failure, such as
	 * a truncated gzip stream or invalid JSON, deletes that file, so the next getAlbums fetches
	 * the list again.
	 */
	Bravazo(Context context, Account account) {
		m_account = account;
		m_context = context;

		try (FileInputStream is = SDKHelper.openFileInput(m_context, LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_SERVICE));
			GZIPInputStream zis = new GZIPInputStream(is)) {
			long start = System.currentTimeMillis();

			// Decompressed bytes are copied into memory in 4 KB chunks.
			// ByteArrayOutputStream.toString() then decodes them with the platform default
			// charset, which matches the getBytes() used when the file is written.
			BufferedInputStream in = new BufferedInputStream(zis, 8192);
			byte [] buffer = new byte[4096];

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			BufferedOutputStream bos = new BufferedOutputStream(out, 8192);
			int read;
			while ((read = in.read(buffer)) != -1) {
				bos.write(buffer, 0, read);
			}
			bos.flush();
			long infile = System.currentTimeMillis();

			String contents = out.toString();
			m_serviceAlbums = new JSONArray(contents);
			long parsed = System.currentTimeMillis();
			Log.i(Constants.LOG_TAG, "album file loaded. " + (infile - start) + "ms to read file. " + (parsed - infile) + "ms to parse it.  Total: " + (parsed- start));

			in.close();
			is.close();
			bos.close();
			out.close();
		}
		catch (FileNotFoundException e) {
		}
		catch (Throwable e) {
			e.printStackTrace();
			// The service album file is opened and deleted through SDKHelper, while the other tab
			// types use the Context file methods directly. The same split appears wherever these
			// files are written.
			SDKHelper.deleteFile(m_context, LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_SERVICE));
		}

		// Also records the file name in m_networkAlbumName, so getAlbums can tell whether this
		// in-memory list still belongs to the currently configured network album file.
		try (FileInputStream is = m_context.openFileInput(LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_NETWORK));
			GZIPInputStream zis = new GZIPInputStream(is)) {
			long start = System.currentTimeMillis();
			String file = LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_NETWORK);
			BufferedInputStream in = new BufferedInputStream(zis, 8192);
			byte [] buffer = new byte[4096];

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			BufferedOutputStream bos = new BufferedOutputStream(out, 8192);
			int read;
			while ((read = in.read(buffer)) != -1) {
				bos.write(buffer, 0, read);
			}
			bos.flush();
			long infile = System.currentTimeMillis();

			String contents = out.toString();
			m_networkAlbums = new JSONArray(contents);
			m_networkAlbumName = file;
			long parsed = System.currentTimeMillis();
			Log.i(Constants.LOG_TAG, "album file loaded. " + (infile - start) + "ms to read file. " + (parsed - infile) + "ms to parse it.  Total: " + (parsed- start));

			in.close();
			is.close();
			bos.close();
			out.close();
		}
		catch (FileNotFoundException e) {
		}
		catch (Throwable e) {
			Bravazo.log("", e);
			m_context.deleteFile(LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_NETWORK));
		}

		// DLNA albums are preloaded only when Constants.NFOLIO is set. Otherwise getAlbums reads
		// them lazily.
		if (Constants.NFOLIO) {
			try (FileInputStream is = m_context.openFileInput(LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_DLNA));
				GZIPInputStream zis = new GZIPInputStream(is)) {
				long start = System.currentTimeMillis();
				String file = LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_DLNA);
				BufferedInputStream in = new BufferedInputStream(zis, 8192);
				byte[] buffer = new byte[4096];

				ByteArrayOutputStream out = new ByteArrayOutputStream();
				BufferedOutputStream bos = new BufferedOutputStream(out, 8192);
				int read;
				while ((read = in.read(buffer)) != -1) {
					bos.write(buffer, 0, read);
				}
				bos.flush();
				long infile = System.currentTimeMillis();

				String contents = out.toString();
				m_dlnaAlbums = new JSONArray(contents);
				m_dlnaAlbumName = file;
				long parsed = System.currentTimeMillis();
				Log.i(Constants.LOG_TAG, "album file loaded. " + (infile - start) + "ms to read file. " + (parsed - infile) + "ms to parse it.  Total: " + (parsed - start));

				in.close();
				is.close();
				bos.close();
				out.close();
			} catch (FileNotFoundException e) {
			} catch (Throwable e) {
				Bravazo.log("", e);
				m_context.deleteFile(LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_DLNA));
			}
		}

		try (FileInputStream is = m_context.openFileInput(LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_LOCAL));
			GZIPInputStream zis = new GZIPInputStream(is)) {
			long start = System.currentTimeMillis();
			BufferedInputStream in = new BufferedInputStream(zis, 8192);
			byte [] buffer = new byte[4096];

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			BufferedOutputStream bos = new BufferedOutputStream(out, 8192);
			int read;
			while ((read = in.read(buffer)) != -1) {
				bos.write(buffer, 0, read);
			}
			bos.flush();
			long infile = System.currentTimeMillis();

			String contents = out.toString();
			m_localAlbums = new JSONArray(contents);
			long parsed = System.currentTimeMillis();
			Log.i(Constants.LOG_TAG, "album file loaded. " + (infile - start) + "ms to read file. " + (parsed - infile) + "ms to parse it.  Total: " + (parsed- start));

			in.close();
			is.close();
			bos.close();
			out.close();
		}
		catch (FileNotFoundException e) {
		}
		catch (Throwable e) {
			e.printStackTrace();
			m_context.deleteFile(LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_LOCAL));
		}
	}

	/**
	 * Swaps in a new, empty, capped map instead of clearing the existing one, and also drops every
	 * per-album DLNA refresh state. Album lists and bitmaps are left in place.
	 */
	public void clearImageListCache() {
		m_images = Collections.synchronizedMap(new LinkedHashMap<String, SoftReference<List<SnapImage>>>()
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, SoftReference<List<SnapImage>>> eldest)
			{
				return size() > MAX_IMAGE_CACHE_ENTRIES;
			}
		});
		clearDLNARefreshStates();
	}
	/**
	 * Clears the shared instance's caches and drops the instance, so the next getInstance
	 * reconstructs it and rereads every album file.
	 */
	public static void clearMemoryCaches() {
		if (INSTANCE != null) {
			INSTANCE.clearCaches();
			INSTANCE = null;
		}
	}
	/**
	 * Drops every in-memory album list, image list, DLNA refresh state and bitmap. The gzipped
	 * files on disk are kept, so lists reload from them later.
	 */
	public void clearCaches() {
		m_serviceAlbums = null;
		m_localAlbums = null;
		m_dlnaAlbums = null;
		m_dlnaAlbumName = null;
		m_networkAlbums = null;
		m_networkAlbumName = null;
		m_images.clear();
		clearDLNARefreshStates();

		m_bitmaps.clear();
		clearAlbumBitmapCache();
		m_lastUsed = null;
	}

	/**
	 * Frees only the bitmap caches, and ignores any failure while doing so. Album and image lists
	 * stay in memory.
	 */
	public void cleanup() {
		try {
			clearAlbumBitmapCache();
			m_bitmaps.clear();
		}
		catch (Throwable e) {

		}
	}
	public static void log(String message) {
		Logger.log(message);
	}
	public static void log(String message, Throwable t) {
		Logger.log(message, t);
	}
	public void setOwner(String owner) {
		m_owner = owner;
	}
	public String getOwner() {
		return m_owner;
	}

	public Context getContext() {
		return m_context;
	}

	/**
	 * Returns the shared instance when its account compares equal to the one given. Otherwise it
	 * first sets the given account's user from the currentUser preference, then builds a new
	 * instance on the application context, replacing INSTANCE.
	 */
	public static Bravazo getInstance(Context context, Account account) {
		if (INSTANCE == null || INSTANCE.getAccount().compareTo(account) != 0) {
			account.setUser(PreferenceManager.getDefaultSharedPreferences(context).getString("currentUser", null));
			INSTANCE = new Bravazo(context.getApplicationContext(), account);
		}
		return INSTANCE;
	}

	public Account getAccount() {
		return m_account;
	}

	/**
	 * Keeps only entries that are not SnapAlbum instances. An item whose isAlbum() is true but
	 * which is not a SnapAlbum stays here, and filterAlbums also converts it into an album.
	 */
	public static SnapImage[] filterImages(SnapImage[] sourceAlbums) {
		List<SnapImage> lAlbums = new ArrayList<SnapImage>();
		for (SnapImage album : sourceAlbums) {
			if (!(album instanceof SnapAlbum))
				lAlbums.add(album);
		}
		SnapImage albums[] = new SnapImage[lAlbums.size()];
		lAlbums.toArray(albums);
		return albums;
	}

	/**
	 * SnapAlbum entries pass through as they are. Other items pass only when isAlbum() is true,
	 * converted with toAlbum(), and plain images are dropped. For [album A, image b, folder-like
	 * image c] the result is [A, c.toAlbum()].
	 */
	public static SnapAlbum[] filterAlbums(SnapImage[] sourceAlbums) {
		List<SnapAlbum> lAlbums = new ArrayList<SnapAlbum>();
		for (SnapImage item: sourceAlbums) {
			if (item instanceof SnapAlbum)
				lAlbums.add((SnapAlbum)item);
			else if (item.isAlbum())
				lAlbums.add(item.toAlbum());
		}
		SnapAlbum albums[] = new SnapAlbum[lAlbums.size()];
		lAlbums.toArray(albums);
		return albums;
	}
	/**
	 * The service tab reads its start location from the session string, which defaults to "/".
	 * Other tabs read their own start location, which defaults to "root". A root location yields
	 * the full root album list, and any other location yields one placeholder album carrying that
	 * id and type.
	 */
	public SnapAlbum[] getStartingAlbums(Context context, boolean recreating, int type) throws UserException {
		String activeTab = SDKHelper.getSessionString(context, "startingLocation", "/");
		if (type != PhotoUtils.TYPE_SERVICE)
			activeTab = LocalTabHelper.getLocalStartingLocation(context, type, "root");

		// "/", "root" and any id containing "_root" all count as a root location.
		if (activeTab.equals("/") || activeTab.equals("root") || activeTab.contains("_root")) {
			return getRootAlbums(context, 0, recreating, type);
		}
		else {
			// Placeholder album for a non-root start location. Network albums also get their
			// stored connection details merged into the album map by LoadSMBPhotos.
			SnapAlbum album = new SnapAlbum();
			album.put("id", activeTab);
			album.put(PhotoUtils.getPROP_LOCAL_TYPE(), type);
			if (type == PhotoUtils.TYPE_NETWORK)
				LoadSMBPhotos.loadIntoAlbumMap(context, album.m_data);
			return new SnapAlbum[] { album };
		}
	}
	/**
	 * forAllTabs is true here, so the root album list is returned even when the start location is
	 * a subfolder.
	 */
	public SnapAlbum[] getRealRootAlbums(Context context, int page, boolean recreating) throws UserException {
		return filterAlbums(getAlbums(context, page, recreating, true, true, LocalTabHelper.TYPE_SERVICE));
	}
	public SnapAlbum[] getRootAlbums(Context context, int page, boolean recreating, int type) throws UserException {
		return filterAlbums(getAlbums(context, page, recreating, true, false, type));
	}
	/**
	 * Goes through the four-argument overload with sort true and the service type, then keeps only
	 * the non-album items.
	 */
	public SnapImage[] getRootImages(Context context, int page, boolean recreating) throws UserException {
		return filterImages(getAlbums(context, page, recreating, true));
	}
	public SnapImage[] getAlbums(Context context, int page, boolean recreating, int type) throws UserException {
		return getAlbums(context, page, recreating, true, false, type);
	}
	public SnapImage[] getAlbums(Context context, int page, boolean recreating, boolean sort) throws UserException {
		return getAlbums(context, page, recreating, sort, false, LocalTabHelper.TYPE_SERVICE);
	}
	/**
	 * Returns the root items of a tab, or the contents of its start folder when that folder is not
	 * the root. Root lists come from memory, then from the gzipped file, then from the server, and
	 * are then filtered by the hide preferences and sorted. The return value is null only on the
	 * non-root path when getImages returns null.
	 */
	public SnapImage[] getAlbums(Context context, int page, boolean recreating, boolean sort, boolean forAllTabs, int requestedType) throws UserException {
		// With Constants.NFOLIO, a request for the service type is redirected to whichever tab is
		// active. Requests for other types are used as given.
		int type = requestedType == LocalTabHelper.TYPE_SERVICE && Constants.NFOLIO ? LocalTabHelper.activeTab(context) : requestedType;
		log("Alex - get albums: " + type);
		SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String activeLocation = SDKHelper.getSessionString(context, "startingLocation", "/");
		if (type != PhotoUtils.TYPE_SERVICE)
			activeLocation = LocalTabHelper.getLocalStartingLocation(context, type, "root");

		// A forced reload also clears LoadLocalAlbums' own caches, so local folders are rescanned.
		if (recreating) {
			LoadLocalAlbums.clearCaches();
		}

		// forAllTabs bypasses the start location, so root callers always get the top-level list.
		if (forAllTabs || activeLocation.equals("/") || activeLocation.equals("root") || activeLocation.contains("_root")) {
			JSONArray array = null;

			if (type == LocalTabHelper.TYPE_SERVICE) {
				array = m_serviceAlbums;
			}
			else if (type == LocalTabHelper.TYPE_LOCAL) {
				array = m_localAlbums;
			}
			else if (type == LocalTabHelper.TYPE_NETWORK) {
				try {
					long start = System.currentTimeMillis();
					String file = LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_NETWORK);
					// Reuses the in-memory network list only if it came from the currently
					// configured file. Otherwise it reads that file and remembers both the list
					// and the file name.
					if (file.equals(m_networkAlbumName)) {
						array = m_networkAlbums;
					}
					else try (FileInputStream is = m_context.openFileInput(file);
						GZIPInputStream zis = new GZIPInputStream(is)) {
						BufferedInputStream in = new BufferedInputStream(zis, 8192);
						byte[] buffer = new byte[4096];

						ByteArrayOutputStream out = new ByteArrayOutputStream();
						BufferedOutputStream bos = new BufferedOutputStream(out, 8192);
						int read;
						while ((read = in.read(buffer)) != -1) {
							bos.write(buffer, 0, read);
						}
						bos.flush();
						long infile = System.currentTimeMillis();

						String contents = out.toString();
						array = new JSONArray(contents);
						m_networkAlbums = array;
						m_networkAlbumName = file;
						long parsed = System.currentTimeMillis();
						Log.i(Constants.LOG_TAG, "album file loaded. " + (infile - start) + "ms to read file. " + (parsed - infile) + "ms to parse it.  Total: " + (parsed - start));

						in.close();
						is.close();
						bos.close();
						out.close();
					}
				} catch (FileNotFoundException e) {
				} catch (Throwable e) {
					Bravazo.log("", e);
					m_context.deleteFile(LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_NETWORK));
				}
			}
			else if (type == LocalTabHelper.TYPE_DLNA) {
				array = null;
				try {
					long start = System.currentTimeMillis();
					String file = LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_DLNA);
					// Same rule as the network branch: memory is reused only when the DLNA album
					// file name is unchanged.
					if (file.equals(m_dlnaAlbumName)) {
						array = m_dlnaAlbums;
					}
					else try (FileInputStream is = m_context.openFileInput(file);
						GZIPInputStream zis = new GZIPInputStream(is)) {
						BufferedInputStream in = new BufferedInputStream(zis, 8192);
						byte[] buffer = new byte[4096];

						ByteArrayOutputStream out = new ByteArrayOutputStream();
						BufferedOutputStream bos = new BufferedOutputStream(out, 8192);
						int read;
						while ((read = in.read(buffer)) != -1) {
							bos.write(buffer, 0, read);
						}
						bos.flush();
						long infile = System.currentTimeMillis();

						String contents = out.toString();
						array = new JSONArray(contents);
						m_dlnaAlbums = array;
						m_dlnaAlbumName = file;
						long parsed = System.currentTimeMillis();
						Log.i(Constants.LOG_TAG, "album file loaded. " + (infile - start) + "ms to read file. " + (parsed - infile) + "ms to parse it.  Total: " + (parsed - start));

						in.close();
						is.close();
						bos.close();
						out.close();
					}
				} catch (FileNotFoundException e) {
				} catch (Throwable e) {
					Bravazo.log("", e);
					m_context.deleteFile(LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_DLNA));
				}
			}

			// A missing cache or a forced reload fetches online, with one re-login retry on an
			// invalid session. The fresh list is kept in memory (network and DLNA under its file name).
			if (array == null || recreating) {
				try {
					// Only the service type logs in before fetching. If the fetch fails with an
					// invalid session, the code logs in again and retries once. Any other error,
					// or a second failure, propagates to the caller.
					if (type == LocalTabHelper.TYPE_SERVICE)
						SnapBasicOperations.login(context, m_account);
					array = SnapAlbumOperations.get(context, m_account, "/", type);
				}
				catch (UserException e) {
					if(e.getResourceText() == R.string.error_invalidsession) {
						if (type == LocalTabHelper.TYPE_SERVICE)
							SnapBasicOperations.login(context, m_account);
						array = SnapAlbumOperations.get(context, m_account, "/", type);
					}
					else
						throw e;
				}

				// The fetched list replaces the in-memory copy for its type. Network and DLNA also
				// record the current file name, so the next call can reuse the list.
				if (type == LocalTabHelper.TYPE_SERVICE)
					m_serviceAlbums = array;
				else if (type == LocalTabHelper.TYPE_LOCAL)
					m_localAlbums = array;
				else if (type == LocalTabHelper.TYPE_NETWORK) {
					m_networkAlbums = array;
					m_networkAlbumName = LocalTabHelper.albumFileVariable(context, type);
				}
				else if (type == LocalTabHelper.TYPE_DLNA) {
					m_dlnaAlbums = array;
					m_dlnaAlbumName = LocalTabHelper.albumFileVariable(context, type);
				}

				RefreshUtils.doingForegroundRefresh(m_context, LocalTabHelper.refreshVariable(context, type));

				// Writes the fetched list back as gzipped JSON. A write failure is only logged,
				// and the in-memory list is still used for this and later calls.
				try {
					FileOutputStream os = null;
					if (type == LocalTabHelper.TYPE_SERVICE)
						os = SDKHelper.openFileOutput(m_context, LocalTabHelper.albumFileVariable(context, type), Context.MODE_PRIVATE);
					else
						os = m_context.openFileOutput(LocalTabHelper.albumFileVariable(context, type), Context.MODE_PRIVATE);

					BufferedOutputStream zos = new BufferedOutputStream(new GZIPOutputStream(os), 8192);
					byte[] bytes = array.toString().getBytes();
					zos.write(bytes);
					zos.flush();
					os.flush();
					zos.close();
					os.close();

					// After a fresh service, network or DLNA root list, the cached image list
					// files are deleted and m_images is emptied, so the next getImages call
					// reloads. Two files are deleted: the root list (IMAGES_ROOTPHOTOS, or for
					// network IMAGES_ plus the network album file name) and the list for the
					// active start location. Local lists are left alone.
					if (type == LocalTabHelper.TYPE_SERVICE || type == LocalTabHelper.TYPE_NETWORK || type == LocalTabHelper.TYPE_DLNA) {
						String file = FILE_IMAGES + "_" + (type == LocalTabHelper.TYPE_NETWORK ? m_networkAlbumName : "ROOTPHOTOS");
						SDKHelper.deleteFile(m_context, file);
						SDKHelper.deleteFile(m_context, FILE_IMAGES + "_" + activeLocation);
						m_images.clear();
					}
				} catch (FileNotFoundException e) {
					Log.e(Constants.LOG_TAG, "FileNotFound while writing albums file?", e);
				} catch (Throwable e) {
					Log.e(Constants.LOG_TAG, "Problem while writing albums file?", e);
				}
			}

			SnapImage albums[] = null;
			try {
				// A missing currentUser becomes the empty string, so the myComputer key below
				// becomes "myComputer" alone.
				String activeUser = appPreferences.getString("currentUser", null);
				if (activeUser == null)
					activeUser = "";
				List<SnapImage> lAlbums = new ArrayList<SnapImage>();
				int rootFolders = 0;
				boolean hideAlbumsHome = appPreferences.getBoolean("hideAlbums", true);
				for (int i = 0; i < array.length(); ++i) {
					SnapImage item = SnapAlbumOperations.fromJSON(m_context, array.getJSONObject(i));
					if (item != null) {
						// Stores the 1-based position in the server's list. Sort mode 12 and the
						// comparator tie-breaks use it to restore server order.
						item.put("sequence", i + 1);
						String id = (String) item.get("id");
						// With hideAlbums on (the default), an item is dropped when its boolean
						// preference "a" plus its id is true. For example, id "42" is hidden by
						// the preference a42.
						if (!hideAlbumsHome || !appPreferences.getBoolean("a" + id, false)) {
							lAlbums.add(item);
							// Counts only kept SnapAlbum entries. Only the service tab stores this
							// count in the root_folders preference.
							if (item instanceof SnapAlbum)
								++rootFolders;
						}
					}
				}
				if (type == LocalTabHelper.TYPE_SERVICE) {
					SharedPreferences.Editor editor = appPreferences.edit();
					editor.putInt("root_folders", rootFolders);
					editor.apply();
				}
				// The shared album is inserted at position 0 and then the computer album, so when
				// both appear the computer album is first and the shared album second. Both follow
				// the same hide rule as ordinary albums.
				if (type == LocalTabHelper.TYPE_SERVICE && appPreferences.getBoolean("exploreShared", true)) {
					SnapAlbum sharedAlbum = SnapAlbumOperations.getSharedAlbum(context);
					String id = (String) sharedAlbum.get("id");

					if (!hideAlbumsHome || !appPreferences.getBoolean("a" + id, false))
						lAlbums.add(0, sharedAlbum);
				}
				if (type == LocalTabHelper.TYPE_SERVICE && appPreferences.getString("myComputer" + activeUser, null) != null) {
					SnapAlbum myComputerAlbum = SnapAlbumOperations.getMyComputer(context);
					String id = (String) myComputerAlbum.get("id");

					if (!hideAlbumsHome || !appPreferences.getBoolean("a" + id, false))
						lAlbums.add(0, myComputerAlbum);
				}

				albums = new SnapImage[lAlbums.size()];
				lAlbums.toArray(albums);
			}
			catch (JSONException e) {
				// On a JSON error the partial list is discarded and albums stays null.
				Log.e(Constants.LOG_TAG, "Problem getting JSON album?", e);
			}

			// Uses the tab's album sort mode and reverse flag, defaulting to SnapAlbum.defaultSort
			// and false.
			if (sort)
				return applySort(albums, appPreferences.getInt(LocalTabHelper.sortAlbumsVariable(context, type), SnapAlbum.defaultSort(context)), appPreferences.getBoolean(LocalTabHelper.reverseSortAlbumsVariable(context, type), false), type);

			return albums;
		}
		else {
			// Non-root start location: the folder's contents are returned as the tab's root items.
			// root_folders is set to 1 if any item is a folder and 0 otherwise.
			SnapAlbum album = new SnapAlbum();
			album.put("id", activeLocation);
			album.put(PhotoUtils.getPROP_LOCAL_TYPE(), type);
			if (type == PhotoUtils.TYPE_NETWORK)
				LoadSMBPhotos.loadIntoAlbumMap(context, album.m_data);
			List<SnapImage> list = getImages(context, album, page, recreating, "");
			if (list != null) {
				SnapImage albums[] = new SnapImage[list.size()];
				list.toArray(albums);
				boolean anyFolders = false;
				for (SnapImage image : albums) {
					if (image != null && image.isAlbum()) {
						anyFolders = true;
						break;
					}
				}
				SharedPreferences.Editor editor = appPreferences.edit();
				editor.putInt("root_folders", anyFolders ? 1 : 0);
				editor.apply();

				return albums;
			}
		}

		return null;
	}
	/**
	 * Orders by the 1-based "sequence" value, with items lacking a sequence placed last. For
	 * example, 3 versus 7 gives a negative result, 3 versus null gives -1, and null versus null
	 * gives 0.
	 */
	public static int compareSequence(SnapImage arg0, SnapImage arg1) {
		Integer seq0 = (Integer)arg0.get("sequence");
		Integer seq1 = (Integer)arg1.get("sequence");
		if (seq0 != null && seq1 != null)
			return seq0.compareTo(seq1);
		else if (seq0 == null && seq1 == null)
			return 0;
		else if (seq0 == null)
			return 1;
		else
			return -1;
	}
	/**
	 * Sort modes handled here are 2 (modifiedDate), 6 (createdDate) and 12 (server sequence).
	 * Every other value falls to the name-based sort.
	 */
	public SnapImage[] applySort(SnapImage albums[], int sort, boolean reverse, int type) {
		// Mode 6 sorts by createdDate and mode 2 by modifiedDate. On an active network or local
		// tab, both sort by the numeric date_long instead, through SizeComparator.
		if (sort == 2 || sort == 6) {
			final String tag = sort == 6 ? "createdDate" : "modifiedDate";
			List<SnapImage> lAlbums =  new ArrayList<SnapImage>(Arrays.asList(albums));
			// SizeComparator is given !reverse, so with reverse false the larger date_long values,
			// which are the newer items, come first. Folders still lead either way.
			if (PhotoUtils.isNetworkOrLocalActive(Application.sInstance.getApplicationContext())) {
				Collections.sort(lAlbums, new SizeComparator("date_long", !reverse));
			}
			else {
				// SnapAlbum instances come first, then the album with id INTERESTINGNESS, then the
				// rest by date with the newest first. Items without the date tag go last.
				Collections.sort(lAlbums, new Comparator<SnapImage>() {
					public int compare(SnapImage arg0, SnapImage arg1) {
						if (arg0 instanceof SnapAlbum && !(arg1 instanceof SnapAlbum)) {
							return -1;
						}
						else if (!(arg0 instanceof SnapAlbum) && arg1 instanceof SnapAlbum) {
							return 1;
						}

						if ("INTERESTINGNESS".equals(arg0.get("id")))
							return -1;
						if ("INTERESTINGNESS".equals(arg1.get("id")))
							return 1;
						// Dates are compared as strings, date1 against date0. For timestamps in
						// one ISO format such as 2021-05-01T... this lexicographic order matches
						// chronological order, newest first.
						String date0 = (String)arg0.get(tag);
						String date1 = (String)arg1.get(tag);
						if (date0 != null && date1 == null)
							return -1;
						else if (date0 == null && date1 != null)
							return 1;
						else if (date0 == null && date1 == null)
							return 0;
						else
							return date1.compareTo(date0);
					}
				});
				// Collections.reverse flips the whole list, including the folders-first block, so
				// with reverse set the folders end up at the bottom.
				if (reverse) {
					Collections.reverse(lAlbums);
				}
			}
			// toArray into an array of equal length writes the sorted order back into the caller's
			// array and returns that same array.
			return lAlbums.toArray(albums);
		}
		else if (sort == 12) {
			// Mode 12 restores the server order recorded in "sequence". Collections.sort is
			// stable, so items with equal or missing sequences keep their relative order.
			List<SnapImage> lAlbums =  new ArrayList<SnapImage>(Arrays.asList(albums));
			Collections.sort(lAlbums, new Comparator<SnapImage>() {
				public int compare(SnapImage arg0, SnapImage arg1) {
					return compareSequence(arg0, arg1);
				}
			});
			if (reverse) {
				Collections.reverse(lAlbums);
			}
			return lAlbums.toArray(albums);
		}
		else {
			List<SnapImage> lAlbums =  new ArrayList<SnapImage>(Arrays.asList(albums));
			// Remote config new_sort selects naturalSort. Otherwise the list is ordered by
			// SnapImage's own compareTo.
			if (RemoteConfig.bool("new_sort"))
				naturalSort(lAlbums);
			else
				Collections.sort(lAlbums);
			if (reverse) {
				Collections.reverse(lAlbums);
			}
			// Unlike the other branches, this one returns a newly allocated array.
			return lAlbums.toArray(new SnapImage[lAlbums.size()]);
		}
	}
	/**
	 * The gzipped CONTACTLIST file is read unless recreating is set. Otherwise, or when the file
	 * is missing or unreadable, the method logs in, fetches, retries once on an invalid session,
	 * and rewrites the file. The result is sorted by SnapAlbum's natural order.
	 */
	public SnapAlbum[] getContacts(Context context, boolean recreating) throws UserException {
		JSONArray array = null;

		// An unreadable file is deleted and then fetched again in the same call, because array
		// stays null.
		if (!recreating) {
			try (FileInputStream is = SDKHelper.openFileInput(m_context, FILE_CONTACTS);
				GZIPInputStream zis = new GZIPInputStream(is)) {
				BufferedInputStream in = new BufferedInputStream(zis, 8192);
				byte [] buffer = new byte[1024];

				ByteArrayOutputStream out = new ByteArrayOutputStream();
				BufferedOutputStream bos = new BufferedOutputStream(out, 8192);
				int read;
				while ((read = in.read(buffer)) != -1) {
					bos.write(buffer, 0, read);
				}
				bos.flush();

				String contents = out.toString();
				array = new JSONArray(contents);

				in.close();
				is.close();
				zis.close();
				bos.close();
				out.close();
			}
			catch (FileNotFoundException e) {
			}
			catch (Throwable e) {
				SDKHelper.deleteFile(m_context, FILE_CONTACTS);
			}
		}
		if (array == null) {
			try {
				SnapBasicOperations.login(context, m_account);
				array = SnapAlbumOperations.getContacts(context, m_account);
			}
			catch (UserException e) {
				if(e.getResourceText() == R.string.error_invalidsession) {
					SnapBasicOperations.login(m_context, m_account);
					array = SnapAlbumOperations.getContacts(context, m_account);
				}
				else
					throw e;
			}

			// A failure to save the contacts file is only logged, and the fetched list is still
			// returned.
			try {
				FileOutputStream os = SDKHelper.openFileOutput(m_context, FILE_CONTACTS, Context.MODE_PRIVATE);
				BufferedOutputStream zos = new BufferedOutputStream(new GZIPOutputStream(os), 8192);
				zos.write(array.toString().getBytes());
				zos.flush();
				os.flush();
				zos.close();
				os.close();
			}
			catch (FileNotFoundException e) {
				Log.e(Constants.LOG_TAG, "FileNotFound while writing contacts file?", e);
			}
			catch (Throwable e) {
				Log.e(Constants.LOG_TAG, "Problem while writing contacts file?", e);
			}
		}

		SnapAlbum albums[] = null;
		try {
			List<SnapAlbum> lAlbums = new ArrayList<SnapAlbum>();
			for (int i = 0; i < array.length(); ++i) {
				SnapAlbum item = SnapAlbumOperations.fromContactJSON(array.getJSONObject(i));
				if (item != null)
					lAlbums.add(item);
			}

			albums = new SnapAlbum[lAlbums.size()];
			lAlbums.toArray(albums);
		}
		catch (JSONException e) {
			Log.e(Constants.LOG_TAG, "Problem getting JSON contact?", e);
		}

		// Sorting into the same-length array reuses the albums array built above.
		List<SnapAlbum> lAlbums =  new ArrayList<SnapAlbum>(Arrays.asList(albums));
		Collections.sort(lAlbums);
		return lAlbums.toArray(albums);
	}
	/**
	 * Albums of one contact, cached in CONTACT_ plus the user name. Unlike getContacts, there is
	 * no login or invalid-session retry before the fetch. Each item is tagged with the user and
	 * contact=true.
	 */
	public SnapImage[] getContactAlbums(Context context, String user, boolean recreating) throws UserException {
		JSONArray array = null;
		if (!recreating) {
			try (FileInputStream is = SDKHelper.openFileInput(m_context, FILE_CONTACTALBUMS + user);
				GZIPInputStream zis = new GZIPInputStream(is)) {
				BufferedInputStream in = new BufferedInputStream(zis, 8192);
				byte [] buffer = new byte[1024];

				ByteArrayOutputStream out = new ByteArrayOutputStream();
				BufferedOutputStream bos = new BufferedOutputStream(out, 8192);
				int read;
				while ((read = in.read(buffer)) != -1) {
					bos.write(buffer, 0, read);
				}
				bos.flush();

				String contents = out.toString();
				array = new JSONArray(contents);

				in.close();
				is.close();
				zis.close();
				bos.close();
				out.close();
			}
			catch (FileNotFoundException e) {
			}
			catch (Throwable e) {
				SDKHelper.deleteFile(m_context, FILE_CONTACTALBUMS + user);
			}
		}
		// The fetch uses the service type and passes the contact's user name where getAlbums
		// passes "/" for the account's own root.
		if (array == null) {
			array = SnapAlbumOperations.get(context, m_account, user, LocalTabHelper.TYPE_SERVICE);

			try {
				FileOutputStream os = SDKHelper.openFileOutput(m_context, FILE_CONTACTALBUMS + user, Context.MODE_PRIVATE);
				BufferedOutputStream zos = new BufferedOutputStream(new GZIPOutputStream(os), 8192);
				zos.write(array.toString().getBytes());
				zos.flush();
				os.flush();
				zos.close();
				os.close();
			}
			catch (FileNotFoundException e) {
				log("FileNotFound while writing contacts file?", e);
			}
			catch (Throwable e) {
				log("Problem while writing contacts file?", e);
			}
		}

		SnapImage albums[] = null;
		try {
			List<SnapImage> lAlbums = new ArrayList<SnapImage>();
			for (int i = 0; i < array.length(); ++i) {
				SnapImage item = SnapAlbumOperations.fromJSON(m_context, array.getJSONObject(i));
				if (item != null) {
					item.put("user", user);
					item.put("contact", true);
					lAlbums.add(item);
				}
			}
			// The server order is reversed. With the sortAZ preference set, the result is
			// re-sorted by natural order instead.
			Collections.reverse(lAlbums);
			albums = new SnapImage[lAlbums.size()];
			lAlbums.toArray(albums);
		}
		catch (Throwable e) {
			log("Problem getting JSON contact?", e);
		}

		SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean sortAZ = appPreferences.getBoolean("sortAZ", false);
		if (sortAZ) {
			List<SnapImage> lAlbums =  new ArrayList<SnapImage>(Arrays.asList(albums));
			Collections.sort(lAlbums);
			return lAlbums.toArray(albums);
		}
		return albums;
	}
	/**
	 * Returns the digits at the start of the text only when there are at most three of them. "12
	 * Rome" gives 12, "007 Bond" gives 7, while "2019 Trip", "Rome" and null all give -1.
	 */
	public static long extractLeadingNumber(String text)
	{
		try {
			Matcher matcher = pattern.matcher(text);
			if (matcher.find()) {
				String num = matcher.group();
				if (num.length() < 4)
					return Long.parseLong(num);
			}
		}
		catch (Throwable t) {
		}
		return -1;
	}
	/**
	 * Sorts in place and returns the same list. When the album is the tab's start location, it is
	 * sorted like the root album list. Otherwise the per-album thumbnail sort (keyed by the
	 * type-specific name plus the album id) is used, falling back to the tab-wide thumbnail sort.
	 * Any exception is logged, and the list is returned in whatever order it reached.
	 */
	public List<SnapImage> sortImages(Context context, SnapAlbum album, List<SnapImage> images) {
		try {
			SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(m_context);
			String id = (String)album.get("id");
			String activeTab = SDKHelper.getSessionString(context, "startingLocation", "/");
			if (!PhotoUtils.isService(album.m_data))
				activeTab = LocalTabHelper.getLocalStartingLocation(context, PhotoUtils.getType(album.m_data), "root");
			// The start folder acts as the tab's root, so it uses the album sort preferences. The
			// type passed to applySort is the active tab, not the album's own type.
			if (activeTab != null && activeTab.equals(id)) {
				SnapImage imageArray[] = new SnapImage[images.size()];
				images.toArray(imageArray);
				imageArray = applySort(imageArray, appPreferences.getInt(
						LocalTabHelper.sortAlbumsVariable(context, PhotoUtils.getType(album.m_data)),
						SnapAlbum.defaultSort(context)),
						appPreferences.getBoolean(LocalTabHelper.reverseSortAlbumsVariable(context, PhotoUtils.getType(album.m_data)), false),
						LocalTabHelper.activeTab(context));
				return new ArrayList<SnapImage>(Arrays.asList(imageArray));
			}

			// A per-album value of -1 means no album-specific choice, so both the mode and the
			// direction come from the tab-wide thumbnail preferences.
			int sortType = appPreferences.getInt(LocalTabHelper.sortThumbnailsVariable(context, PhotoUtils.getType(album.m_data)) + id, -1);
			boolean descending = appPreferences.getBoolean(LocalTabHelper.reverseSortThumbnailsVariable(context, PhotoUtils.getType(album.m_data)) + id, false);
			if (sortType == -1) {
				sortType = appPreferences.getInt(LocalTabHelper.sortThumbnailsVariable(context, PhotoUtils.getType(album.m_data)), SnapAlbum.defaultSort(context));
				descending = appPreferences.getBoolean(LocalTabHelper.reverseSortThumbnailsVariable(context, PhotoUtils.getType(album.m_data)), false);
			}

			switch (sortType) {
			// Modes 1, 2 and 3 build their comparator with !descending. With the preference false,
			// later dates and larger sizes therefore come first. Local albums compare numeric long
			// properties, and other albums use DateTakenComparator or the modifiedDate string.
			case 1:
				if (PhotoUtils.isLocal(album.m_data))
					Collections.sort(images, new SizeComparator("date_taken_long", !descending));
				else
					Collections.sort(images, new DateTakenComparator(!descending));
				break;
			case 2:
				if (PhotoUtils.isLocal(album.m_data))
					Collections.sort(images, new SizeComparator("date_long", !descending));
				else
					Collections.sort(images, new StringComparator("modifiedDate", !descending, false));
				break;
			case 5:
				// Mode 5 orders by extension and passes descending directly, so false gives
				// ascending, case-insensitive order.
				Collections.sort(images, new StringComparator("ext", descending, false));
				break;
			case 4:
				if (RemoteConfig.bool("new_sort")) {
					naturalSort(images);
					if (descending)
						Collections.reverse(images);
				}
				else {
					// Name order with up-to-three-digit leading numbers first. If sorting throws,
					// for example TimSort's IllegalArgumentException for an inconsistent
					// comparator, it is retried without NASort.
					try {
						Collections.sort(images, new StringComparator("name", descending, true));
					} catch (Throwable e) {
						try {
							Collections.sort(images, new StringComparator("name", descending, true, false));
						} catch (Throwable e1) {
						}
						// After the retry, either the sort runs once more through
						// ContractVerifyingComparator (when log_sort_violations is set) or the
						// first exception is rethrown. A rethrow reaches the outer catch, which
						// logs it and returns the list in the order the retry left.
						if (RemoteConfig.bool("log_sort_violations"))
							Collections.sort(images, new ContractVerifyingComparator(new StringComparator("name", descending, true)));
						else
							throw e;
					}
				}
				break;
			case 3:
				// Mode 3 orders by the numeric size property.
				Collections.sort(images, new SizeComparator("size", !descending));
				break;
			// Mode 12 restores server order. Unknown mode values leave the list as it came in.
			case 12:
				Collections.sort(images, new Comparator<SnapImage>() {
					public int compare(SnapImage arg0, SnapImage arg1) {
						return compareSequence(arg0, arg1);
					}
				});
				if (descending) {
					Collections.reverse(images);
				}
				break;
			}
		}
		catch (Throwable e) {
			log("", e);
		}
		return images;
	}
	/**
	 * Blocking refresh of one DLNA folder. It joins or starts the single flight for this album and
	 * waits for its result, with failures rethrown as UserException. If a different folder is
	 * refreshing, it waits for that flight to end, checks that the captured connection is still
	 * active, and tries again. It returns null when no connection or album id is available, when
	 * the connection changes, or when the executor rejects the task.
	 */
	public List<SnapImage> refreshDLNAAlbumImages(Context context, SnapAlbum album) throws UserException {
		DLNAAlbumRefreshTarget target = captureDLNAAlbumRefreshTarget(context, album);
		if (target == null) {
			return null;
		}

		while (true) {
			DLNAAlbumRefreshFlight refresh;
			boolean sameAlbum;
			synchronized (m_dlnaRefreshStateLock) {
				if (m_dlnaAlbumRefresh == null) {
					// Started with publishOnSuccess false, so a refresh requested here does not
					// notify listeners unless a recovery call later joins it.
					startDLNAAlbumRefreshLocked(context, album, target, false);
				}
				refresh = m_dlnaAlbumRefresh;
				sameAlbum = refresh != null && refresh.matches(target.m_refreshKey);
			}

			// Null here means startDLNAAlbumRefreshLocked refused: the connection is no longer
			// active, or the executor rejected the task.
			if (refresh == null) {
				return null;
			}
			if (sameAlbum) {
				return imagesFromDLNAAlbumRefresh(awaitDLNAAlbumRefresh(refresh, true));
			}

			// Another folder's flight failing is ignored. Only its completion matters before the
			// loop tries to start this album's flight.
			waitForDLNAAlbumRefresh(refresh);
			if (!isActiveDLNAConnection(context, target.m_connection)) {
				return null;
			}
		}
	}
	/**
	 * Non-blocking variant. It returns null at once when another folder is refreshing, and it
	 * returns null instead of throwing when this album's refresh fails.
	 */
	public List<SnapImage> tryRefreshDLNAAlbumImages(Context context, SnapAlbum album) throws UserException {
		DLNAAlbumRefreshFlight refresh = tryStartDLNAAlbumRefresh(
			context,
			album,
			captureDLNAAlbumRefreshTarget(context, album),
			false
		);
		if (refresh == null) {
			return null;
		}
		return imagesFromDLNAAlbumRefresh(awaitDLNAAlbumRefresh(refresh, false));
	}
	/**
	 * The single core thread may time out after 30 s idle (allowCoreThreadTimeOut). A task
	 * submitted later starts a new thread. Each thread lowers itself to background priority before
	 * running its task.
	 */
	private static ThreadPoolExecutor createDLNAAlbumRefreshExecutor() {
		ThreadPoolExecutor executor = new ThreadPoolExecutor(
			1,
			1,
			30L,
			TimeUnit.SECONDS,
			new ArrayBlockingQueue<Runnable>(1),
			new ThreadFactory() {
				@Override
				public Thread newThread(final Runnable runnable) {
					return new Thread(
						() -> {
							try {
								android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
							} catch (Throwable ignore) {
							}
							runnable.run();
						},
						"Bravazo-DLNA-metadata-refresh"
					);
				}
			}
		);
		executor.allowCoreThreadTimeOut(true);
		return executor;
	}

	/**
	 * The caller must hold m_dlnaRefreshStateLock. The flight is registered as current before it
	 * is submitted. On rejection, reject() completes the future exceptionally, and done() then
	 * runs finishDLNAAlbumRefresh on this thread, which can re-enter the lock because Java
	 * monitors are reentrant and so clears m_dlnaAlbumRefresh again.
	 */
	private DLNAAlbumRefreshFlight startDLNAAlbumRefreshLocked(Context context, SnapAlbum album,
                                                               DLNAAlbumRefreshTarget target, boolean publishOnSuccess) {
		if (target == null || !isActiveDLNAConnection(context, target.m_connection)) {
			return null;
		}
		DLNAAlbumRefreshFlight refresh = new DLNAAlbumRefreshFlight(
			this,
			context,
			album,
			target.m_connection,
			target.m_albumId,
			target.m_refreshKey,
			publishOnSuccess
		);
		DLNAAlbumRefreshState state = getOrCreateDLNARefreshState(target.m_refreshKey);
		// Records the attempt time and resets the success time to 0. Until
		// rememberDLNAAlbumSnapshot copies the attempt time into m_refreshSucceededAt, the two
		// differ, which marks the latest attempt as not yet successful.
		state.m_refreshAttemptedAt = SystemClock.elapsedRealtime();
		state.m_refreshSucceededAt = 0;
		m_dlnaAlbumRefresh = refresh;
		log("Refreshing DLNA metadata for " + target.m_albumId);
		try {
			m_dlnaAlbumRefreshExecutor.execute(refresh.m_refresh);
		} catch (RejectedExecutionException e) {
			refresh.m_refresh.reject(e);
			return null;
		}
		return refresh;
	}

	private DLNAAlbumRefreshFlight tryStartDLNAAlbumRefresh(Context context, SnapAlbum album,
	                                                        DLNAAlbumRefreshTarget target, boolean publishOnSuccess) {
		if (target == null) {
			return null;
		}

		synchronized (m_dlnaRefreshStateLock) {
			DLNAAlbumRefreshFlight refresh = m_dlnaAlbumRefresh;
			if (refresh != null) {
				// Only one folder can refresh at a time. A request for a different folder is
				// refused instead of queued.
				if (!refresh.matches(target.m_refreshKey)) {
					log("Not queueing DLNA metadata refresh for " + target.m_albumId + " while another folder is refreshing");
					return null;
				}
				// A joining caller that wants publication upgrades the running flight, so its
				// result will be announced to listeners when it finishes.
				if (publishOnSuccess) {
					m_dlnaAlbumRefresh.m_publishOnSuccess = true;
				}
				log("Joining DLNA metadata refresh for " + target.m_albumId);
				return m_dlnaAlbumRefresh;
			}
			return startDLNAAlbumRefreshLocked(context, album, target, publishOnSuccess);
		}
	}

	/**
	 * Runs on the executor thread. It reloads the folder with recreating and downloadNew set, on
	 * the connection captured at the start, with cacheResults false so that getImages itself does
	 * not store a snapshot. The snapshot is stored here instead, marked as a successful refresh.
	 */
	private DLNAAlbumRefreshResult performDLNAAlbumRefresh(DLNAAlbumRefreshFlight refresh) throws UserException {
		if (!isActiveDLNAConnection(refresh.m_context, refresh.m_connection)) {
			return null;
		}

		// Arguments: page 0, recreating true, user "", downloadNew true, interactive false, the
		// captured connection, cacheResults false.
		List<SnapImage> images = getImages(
			refresh.m_context,
			refresh.m_album,
			0,
			true,
			"",
			true,
			false,
			refresh.m_connection,
			false
		);
		if (images == null || !isActiveDLNAConnection(refresh.m_context, refresh.m_connection)) {
			return null;
		}

		// The connection is checked again after loading, so a result fetched from a server that is
		// no longer active is never stored.
		return rememberDLNAAlbumSnapshot(refresh.m_refreshKey, images, true);
	}

	/**
	 * Called from the future's done(), so get() returns at once. Failures are logged unless their
	 * message mentions an interruption. The flight is then detached and, when requested, published
	 * once.
	 */
	private void finishDLNAAlbumRefresh(DLNAAlbumRefreshFlight refresh) {
		DLNAAlbumRefreshResult result = null;
		try {
			result = refresh.m_refresh.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			if (cause != null && !SystemUtils.exceptionContains(cause, "interrupted")) {
				log("Unable to refresh DLNA album metadata", cause);
			}
		}

		boolean shouldPublish;
		synchronized (m_dlnaRefreshStateLock) {
			// Only clears the slot if it still holds this flight, so a newer flight registered in
			// the meantime is not removed.
			if (m_dlnaAlbumRefresh == refresh) {
				m_dlnaAlbumRefresh = null;
			}
			// m_publicationScheduled makes publication happen at most once per flight, even if a
			// flag change races with completion.
			shouldPublish = result != null && refresh.m_publishOnSuccess && !refresh.m_publicationScheduled;
			if (shouldPublish) {
				refresh.m_publicationScheduled = true;
			}
		}

		// Publication also requires the flight's connection to still be the active one.
		if (shouldPublish && isActiveDLNAConnection(refresh.m_context, refresh.m_connection)) {
			publishDLNAAlbumRefresh(refresh.m_context, refresh.m_connection, refresh.m_albumId, result.m_generation);
		}
	}

	/**
	 * With propagate true, interruption and failures become UserException: an existing
	 * UserException cause is rethrown as it is, and anything else is wrapped as error_json. With
	 * propagate false, any failure yields null.
	 */
	private DLNAAlbumRefreshResult awaitDLNAAlbumRefresh(DLNAAlbumRefreshFlight refresh, boolean propagate) throws UserException {
		try {
			return refresh.m_refresh.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			if (propagate) {
				throw new UserException(R.string.error_json, e);
			}
			return null;
		} catch (ExecutionException e) {
			if (!propagate) {
				return null;
			}
			Throwable cause = e.getCause();
			if (cause instanceof UserException) {
				throw (UserException)cause;
			}
			throw new UserException(R.string.error_json, cause);
		}
	}

	/**
	 * Waits for another folder's flight only so the caller can retry afterwards. That flight's
	 * failure is ignored, but an interruption is turned into a UserException.
	 */
	private void waitForDLNAAlbumRefresh(DLNAAlbumRefreshFlight refresh) throws UserException {
		try {
			refresh.m_refresh.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new UserException(R.string.error_json, e);
		} catch (ExecutionException ignore) {
		}
	}

	private static List<SnapImage> imagesFromDLNAAlbumRefresh(DLNAAlbumRefreshResult result) {
		return result == null ? null : result.m_images;
	}
	/**
	 * Called before a cache-miss download of a DLNA item, to pick up changed resource URLs. The
	 * checks run in this order: a stored copy whose URL differs is returned at once; a running
	 * flight for this album is joined; an online-loaded snapshot is trusted; an attempt within 15
	 * s is not repeated; otherwise a publishing refresh is started and awaited. The result is the
	 * refreshed item or null.
	 */
	public SnapImage refreshDLNAImageBeforeDownload(Context context, SnapAlbum album, SnapImage image, boolean thumbnail)
			throws UserException {
		if (album == null || image == null || !PhotoUtils.isDLNA(image.m_data) ||
			!SystemUtils.isConnected(context)) {
			return null;
		}

		DLNAAlbumRefreshTarget target = captureDLNAAlbumRefreshTarget(context, album);
		if (target == null) {
			return null;
		}

		String originalUrl = dlnaResourceUrl(image, thumbnail);
		// Reading the snapshot with publishOnSuccess true also upgrades an already-running flight
		// for this album to publish its result.
		DLNAAlbumRecoverySnapshot snapshot = dlnaRecoverySnapshot(target.m_refreshKey, image, true);
		SnapImage current = snapshot.m_image;
		if (hasDifferentDLNAResource(current, originalUrl, thumbnail)) {
			return current;
		}

		if (snapshot.m_refresh != null) {
			return findDLNAImage(imagesFromDLNAAlbumRefresh(awaitDLNAAlbumRefresh(snapshot.m_refresh, false)), image);
		}

		// Once the album was loaded online, the stored copy is used as it is. It is null when the
		// item is absent from that snapshot.
		if (snapshot.m_loadedOnline) {
			return current;
		}

		// A recent attempt is not repeated. The stored copy is returned only when that attempt
		// succeeded, which shows as equal success and attempt times.
		if (isRecentDLNARefreshAttempt(snapshot)) {
			return snapshot.m_refreshSucceededAt == snapshot.m_refreshAttemptedAt ? current : null;
		}

		log("Refreshing stale DLNA metadata before cache-miss download for " + image.get("id"));
		// Failures are not propagated (propagate false), so a failed refresh yields null and the
		// caller falls back to its own handling.
		DLNAAlbumRefreshFlight refresh = tryStartDLNAAlbumRefresh(context, album, target, true);
		if (refresh == null) {
			return null;
		}
		return findDLNAImage(imagesFromDLNAAlbumRefresh(awaitDLNAAlbumRefresh(refresh, false)), image);
	}
	/**
	 * Called after an HTTP error while downloading a DLNA resource. It follows the same order as
	 * refreshDLNAImageBeforeDownload, but without the loaded-online shortcut. A 401 lets the
	 * refreshed item be retried even if its URL is unchanged, while other codes need a changed
	 * URL.
	 */
	public SnapImage refreshDLNAImageAfterHttpFailure(Context context, SnapAlbum album, SnapImage image, String originalUrl,
													  boolean thumbnail, int responseCode) throws UserException {
		if (album == null || image == null || !PhotoUtils.isDLNA(image.m_data) ||
			!SystemUtils.isConnected(context)) {
			return null;
		}

		// Only a 401 counts as an authorization failure. Every other code is treated alike.
		boolean authorizationFailure = responseCode == HttpURLConnection.HTTP_UNAUTHORIZED;
		DLNAAlbumRefreshTarget target = captureDLNAAlbumRefreshTarget(context, album);
		if (target == null) {
			return null;
		}

		DLNAAlbumRecoverySnapshot snapshot = dlnaRecoverySnapshot(target.m_refreshKey, image, true);
		SnapImage current = snapshot.m_image;
		if (hasDifferentDLNAResource(current, originalUrl, thumbnail)) {
			return current;
		}

		// Joins this album's running flight, then applies the retry rule to the refreshed item.
		if (snapshot.m_refresh != null) {
			return dlnaImageForRetry(
				findDLNAImage(imagesFromDLNAAlbumRefresh(awaitDLNAAlbumRefresh(snapshot.m_refresh, false)), image),
				originalUrl,
				thumbnail,
				authorizationFailure
			);
		}

		// Within the 15 s window, a failed recent attempt blocks any retry. After a successful
		// one, only a 401 retries with the stored copy.
		if (isRecentDLNARefreshAttempt(snapshot)) {
			if (snapshot.m_refreshSucceededAt != snapshot.m_refreshAttemptedAt) {
				log("Skipping repeated DLNA metadata refresh after a recent failure for " + image.get("id"));
				return null;
			}
			return authorizationFailure ? current : null;
		}

		log("Refreshing DLNA metadata after " + (authorizationFailure ? "401" : "404/410") + " for " + image.get("id"));
		DLNAAlbumRefreshFlight refresh = tryStartDLNAAlbumRefresh(context, album, target, true);
		if (refresh == null) {
			return null;
		}
		return dlnaImageForRetry(
			findDLNAImage(imagesFromDLNAAlbumRefresh(awaitDLNAAlbumRefresh(refresh, false)), image),
			originalUrl,
			thumbnail,
			authorizationFailure
		);
	}
	private static String dlnaRefreshKey(DLNAConnection connection, String albumId) {
		String connectionId = connection == null ? "" : connection.getId();
		return connectionId + '\0' + (albumId == null ? "" : albumId);
	}

	/**
	 * Captures the active connection and the album id once, so a later connection switch does not
	 * change which server a refresh or lookup belongs to. It returns null when either is
	 * unavailable.
	 */
	private static DLNAAlbumRefreshTarget captureDLNAAlbumRefreshTarget(Context context, SnapAlbum album) {
		if (context == null || album == null) {
			return null;
		}
		DLNAConnection connection = DLNADiscoverConnections.activeConnection(context);
		String albumId = (String)album.get("id");
		if (connection == null || albumId == null) {
			return null;
		}
		return new DLNAAlbumRefreshTarget(connection, albumId, dlnaRefreshKey(connection, albumId));
	}

	/**
	 * Reads the stored item, the matching in-flight refresh, the loaded-online flag and both
	 * timestamps under one lock, so they describe a single moment. Missing state yields null and
	 * zeros.
	 */
	private DLNAAlbumRecoverySnapshot dlnaRecoverySnapshot(String refreshKey, SnapImage image, boolean publishOnSuccess) {
		synchronized (m_dlnaRefreshStateLock) {
			DLNAAlbumRefreshState state = m_dlnaAlbumRefreshStates.get(refreshKey);
			DLNAAlbumRefreshFlight refresh = m_dlnaAlbumRefresh != null && m_dlnaAlbumRefresh.matches(refreshKey) ? m_dlnaAlbumRefresh : null;
			if (refresh != null && publishOnSuccess) {
				refresh.m_publishOnSuccess = true;
			}
			return new DLNAAlbumRecoverySnapshot(
				findDLNAImage(state, image),
				refresh,
				state != null && state.m_loadedOnline,
				state == null ? 0 : state.m_refreshAttemptedAt,
				state == null ? 0 : state.m_refreshSucceededAt
			);
		}
	}

	/**
	 * Stores a detached, unmodifiable copy of the list together with an index by stable DLNA id.
	 * The copying is done before taking the lock. The copied list is what callers and listeners
	 * later receive, so they cannot modify it.
	 */
	private DLNAAlbumRefreshResult rememberDLNAAlbumSnapshot(String refreshKey, List<SnapImage> images, boolean refreshSucceeded) {
		if (images == null) {
			return null;
		}
		List<SnapImage> detachedImages = copyDLNAImageMetadata(images);
		Map<String, SnapImage> imagesByDLNAId = indexDLNAImages(detachedImages);
		synchronized (m_dlnaRefreshStateLock) {
			DLNAAlbumRefreshState state = getOrCreateDLNARefreshState(refreshKey);
			state.m_images = detachedImages;
			state.m_imagesByDLNAId = imagesByDLNAId;
			state.m_loadedOnline = true;
			// Each stored snapshot gets the next global generation, so snapshots from different
			// albums never share a number.
			state.m_generation = ++m_dlnaAlbumRefreshGeneration;
			// Only a dedicated refresh marks success. A snapshot stored by an ordinary getImages
			// call leaves the timestamps untouched.
			if (refreshSucceeded) {
				state.m_refreshSucceededAt = state.m_refreshAttemptedAt;
			}
			return new DLNAAlbumRefreshResult(state.m_images, state.m_generation);
		}
	}

	/**
	 * The caller must hold m_dlnaRefreshStateLock. A new entry may evict the least recently used
	 * album's state.
	 */
	private DLNAAlbumRefreshState getOrCreateDLNARefreshState(String refreshKey) {
		DLNAAlbumRefreshState state = m_dlnaAlbumRefreshStates.get(refreshKey);
		if (state == null) {
			state = new DLNAAlbumRefreshState();
			m_dlnaAlbumRefreshStates.put(refreshKey, state);
		}
		return state;
	}

	/**
	 * For example, with an attempt recorded at elapsed time 10,000 ms, a call at 20,000 ms is
	 * within the 15,000 ms window and a call at 26,000 ms is not. A zero attempt time never counts
	 * as recent.
	 */
	private static boolean isRecentDLNARefreshAttempt(DLNAAlbumRecoverySnapshot snapshot) {
		return snapshot.m_refreshAttemptedAt > 0
			&& (SystemClock.elapsedRealtime() - snapshot.m_refreshAttemptedAt) < DLNA_REFRESH_BURST_COOLDOWN_MS;
	}

	private void clearDLNARefreshStates() {
		synchronized (m_dlnaRefreshStateLock) {
			m_dlnaAlbumRefreshStates.clear();
		}
	}

	/**
	 * Duplicates are detected by identity, so adding the same listener twice keeps one entry.
	 * Cleared references are pruned during the same scan.
	 */
	public void addDLNAAlbumRefreshListener(DLNAAlbumRefreshListener listener) {
		if (listener == null) {
			return;
		}
		synchronized (m_dlnaRefreshStateLock) {
			for (int i = m_dlnaAlbumRefreshListeners.size() - 1; i >= 0; --i) {
				DLNAAlbumRefreshListener current = m_dlnaAlbumRefreshListeners.get(i).get();
				if (current == null) {
					m_dlnaAlbumRefreshListeners.remove(i);
				} else if (current == listener) {
					return;
				}
			}
			m_dlnaAlbumRefreshListeners.add(new WeakReference<DLNAAlbumRefreshListener>(listener));
		}
	}

	/**
	 * Removes every entry for this listener and every cleared reference. A null listener only
	 * triggers the pruning.
	 */
	public void removeDLNAAlbumRefreshListener(DLNAAlbumRefreshListener listener) {
		synchronized (m_dlnaRefreshStateLock) {
			for (int i = m_dlnaAlbumRefreshListeners.size() - 1; i >= 0; --i) {
				DLNAAlbumRefreshListener current = m_dlnaAlbumRefreshListeners.get(i).get();
				if (current == null || current == listener) {
					m_dlnaAlbumRefreshListeners.remove(i);
				}
			}
		}
	}

	/**
	 * Schedules delivery on the main thread. The connection is checked again there, and delivery
	 * is skipped if the album's state was evicted or holds no images.
	 */
	private static void publishDLNAAlbumRefresh(Context context, DLNAConnection connection, String albumId, long generation) {
		Context appContext = context.getApplicationContext();
		final Context listenerContext = appContext != null ? appContext : context;
		final String connectionId = connection.getId();
		final String refreshKey = dlnaRefreshKey(connection, albumId);
		m_dlnaAlbumRefreshHandler.post(() -> {
			if (!isActiveDLNAConnection(listenerContext, connection)) {
				return;
			}

			long currentGeneration;
			List<SnapImage> images;
			List<DLNAAlbumRefreshListener> listeners = new ArrayList<DLNAAlbumRefreshListener>();
			synchronized (m_dlnaRefreshStateLock) {
				DLNAAlbumRefreshState state = m_dlnaAlbumRefreshStates.get(refreshKey);
				// A state whose generation is older than the scheduled one is skipped. A newer one
				// is still delivered, with its newer images and generation.
				if (state == null || state.m_images == null || state.m_generation < generation) {
					return;
				}
				currentGeneration = state.m_generation;
				images = state.m_images;
				for (int i = m_dlnaAlbumRefreshListeners.size() - 1; i >= 0; --i) {
					DLNAAlbumRefreshListener listener = m_dlnaAlbumRefreshListeners.get(i).get();
					if (listener == null) {
						m_dlnaAlbumRefreshListeners.remove(i);
					} else {
						listeners.add(listener);
					}
				}
			}

			// Listeners are collected under the lock but called after it is released, so a
			// callback can register or unregister listeners. A failing listener is logged and the
			// remaining ones still run.
			for (DLNAAlbumRefreshListener listener : listeners) {
				try {
					listener.onDLNAAlbumRefreshed(connectionId, albumId, currentGeneration, images);
				} catch (Throwable t) {
					Bravazo.log("Unable to apply refreshed DLNA album metadata", t);
				}
			}
		});
	}

	public boolean isActiveDLNAConnection(String connectionId) {
		return isActiveDLNAConnection(m_context, connectionId);
	}

	/**
	 * False for a null context or id, or when no connection is active. Otherwise it compares ids
	 * with equals.
	 */
	public static boolean isActiveDLNAConnection(Context context, String connectionId) {
		if (context == null || connectionId == null) {
			return false;
		}
		DLNAConnection active = DLNADiscoverConnections.activeConnection(context);
		return active != null && connectionId.equals(active.getId());
	}
	private static boolean isActiveDLNAConnection(Context context, DLNAConnection connection) {
		if (context == null || connection == null) {
			return false;
		}
		DLNAConnection active = DLNADiscoverConnections.activeConnection(context);
		return active != null && connection.getId().equals(active.getId());
	}

	/**
	 * Id used to match a DLNA item across refreshes. An id without the "dlna." prefix prefers the
	 * non-empty PROP_DLNA_ID and falls back to the id itself. A "dlna." id prefers PROP_DLNA_ID
	 * when it differs from DLNAItem.stripId(id), and otherwise uses the value decoded by
	 * decodeLegacyDLNAImageId, which may be null.
	 */
	public static String dlnaStableImageId(SnapImage image) {
		if (image == null) {
			return null;
		}
		Object currentId = image.get("id");
		if (currentId == null) {
			Object dlnaId = image.get(DLNAItem.PROP_DLNA_ID);
			return dlnaId != null && !dlnaId.toString().isEmpty() ? dlnaId.toString() : null;
		}
		String id = currentId.toString();
		if (!id.startsWith("dlna.")) {
			Object dlnaId = image.get(DLNAItem.PROP_DLNA_ID);
			if (dlnaId != null && !dlnaId.toString().isEmpty()) {
				return dlnaId.toString();
			}
			return id;
		}

		String legacyId = decodeLegacyDLNAImageId(image, id);
		Object dlnaId = image.get(DLNAItem.PROP_DLNA_ID);
		if (dlnaId != null && !dlnaId.toString().isEmpty()) {
			String metadataId = dlnaId.toString();
			if (!metadataId.equals(DLNAItem.stripId(id))) {
				return metadataId;
			}
		}
		return legacyId;
	}
	/**
	 * Recognises two "dlna." id layouts and returns null for anything else. For non-folders,
	 * exactly four trailing dot-separated all-digit parts are stripped: "dlna.abc.1.2.3.4" gives
	 * "abc". Otherwise, when the first dot is at index 32 and the 32 characters before it are hex,
	 * the rest is returned with a leading "audio." removed.
	 */
	private static String decodeLegacyDLNAImageId(SnapImage image, String id) {
		String encoded = id.substring("dlna.".length());
		// Folders skip the four-number layout and are only tried against the hex-prefix layout.
		if (!"folder".equals(image.get("type"))) {
			String uuid = encoded;
			for (int i = 0; i < 4; ++i) {
				int dot = uuid.lastIndexOf('.');
				if (dot <= 0 || !isUnsignedLong(uuid.substring(dot + 1))) {
					break;
				}
				uuid = uuid.substring(0, dot);
				if (i == 3 && !uuid.isEmpty()) {
					return uuid;
				}
			}
		}

		// For example, 32 hex characters followed by ".audio.17" yield "17".
		int dot = encoded.indexOf('.');
		if (dot == 32 && isHex(encoded.substring(0, dot))) {
			encoded = encoded.substring(dot + 1);
			if (encoded.startsWith("audio.")) {
				encoded = encoded.substring("audio.".length());
			}
			return encoded;
		}

		return null;
	}

	/**
	 * True only for a non-empty string of ASCII digits, of any length.
	 */
	private static boolean isUnsignedLong(String value) {
		if (value == null || value.isEmpty()) {
			return false;
		}
		for (int i = 0; i < value.length(); ++i) {
			if (value.charAt(i) < '0' || value.charAt(i) > '9') {
				return false;
			}
		}
		return true;
	}

	/**
	 * True only for a non-empty string made entirely of 0-9, a-f or A-F.
	 */
	private static boolean isHex(String value) {
		for (int i = 0; i < value.length(); ++i) {
			char c = value.charAt(i);
			if ((c < '0' || c > '9') && (c < 'a' || c > 'f') && (c < 'A' || c > 'F')) {
				return false;
			}
		}
		return !value.isEmpty();
	}
	/**
	 * True once this album's state on the active connection was filled from an online load,
	 * whether by getImages or by a refresh.
	 */
	public boolean hasAuthoritativeDLNAAlbumSnapshot(Context context, SnapAlbum album) {
		DLNAAlbumRefreshTarget target = captureDLNAAlbumRefreshTarget(context, album);
		if (target == null) {
			return false;
		}
		synchronized (m_dlnaRefreshStateLock) {
			DLNAAlbumRefreshState state = m_dlnaAlbumRefreshStates.get(target.m_refreshKey);
			return state != null && state.m_loadedOnline;
		}
	}
	/**
	 * True only when an online-loaded snapshot exists and the item's stable id is not among its
	 * ids. No id, no target or no snapshot all give false.
	 */
	public boolean isDLNAImageMissingFromAuthoritativeSnapshot(Context context, SnapAlbum album, SnapImage image) {
		String dlnaId = dlnaStableImageId(image);
		DLNAAlbumRefreshTarget target = captureDLNAAlbumRefreshTarget(context, album);
		if (dlnaId == null || target == null) {
			return false;
		}
		synchronized (m_dlnaRefreshStateLock) {
			DLNAAlbumRefreshState state = m_dlnaAlbumRefreshStates.get(target.m_refreshKey);
			return state != null && state.m_loadedOnline && (
				state.m_imagesByDLNAId == null || !state.m_imagesByDLNAId.containsKey(dlnaId)
			);
		}
	}
	/**
	 * Shallow copy of the album's data map, so later changes to the caller's map entries do not
	 * affect the running flight.
	 */
	private static SnapAlbum copyDLNAAlbum(SnapAlbum album) {
		SnapAlbum copy = new SnapAlbum();
		if (album != null) {
			copy.m_data.putAll(album.m_data);
		}
		return copy;
	}
	/**
	 * Each item's data map is copied shallowly into a new object of the same kind, SnapAlbum or
	 * SnapImage. Null entries are dropped.
	 */
	private static List<SnapImage> copyDLNAImageMetadata(List<SnapImage> images) {
		List<SnapImage> copies = new ArrayList<SnapImage>(images.size());
		for (SnapImage image : images) {
			if (image == null) {
				continue;
			}
			SnapImage copy = image instanceof SnapAlbum ? new SnapAlbum() : new SnapImage();
			copy.m_data.putAll(image.m_data);
			copies.add(copy);
		}
		return Collections.unmodifiableList(copies);
	}
	/**
	 * Items with no stable id are left out of the index. When two items share an id, the later one
	 * wins.
	 */
	private static Map<String, SnapImage> indexDLNAImages(List<SnapImage> images) {
		Map<String, SnapImage> result = new HashMap<String, SnapImage>();
		for (SnapImage image : images) {
			String dlnaId = dlnaStableImageId(image);
			if (dlnaId != null) {
				result.put(dlnaId, image);
			}
		}
		return Collections.unmodifiableMap(result);
	}
	private static SnapImage findDLNAImage(DLNAAlbumRefreshState state, SnapImage image) {
		if (state == null) {
			return null;
		} else if (state.m_imagesByDLNAId != null) {
			String dlnaId = dlnaStableImageId(image);
			return dlnaId == null ? null : state.m_imagesByDLNAId.get(dlnaId);
		}
		return null;
	}
	/**
	 * Linear scan that returns the first item whose stable id equals that of the given image.
	 */
	private static SnapImage findDLNAImage(List<SnapImage> images, SnapImage image) {
		if (images == null || image == null) {
			return null;
		} else {
			String dlnaId = dlnaStableImageId(image);
			if (dlnaId == null) {
				return null;
			}
			for (SnapImage candidate : images) {
				if (candidate == null) {
					continue;
				}
				if (dlnaId.equals(dlnaStableImageId(candidate))) {
					return candidate;
				}
			}
		}
		return null;
	}
	/**
	 * False for a null image or a null resource URL. Otherwise true when the URL it would use now
	 * differs from the one given.
	 */
	private static boolean hasDifferentDLNAResource(SnapImage image, String originalUrl, boolean thumbnail) {
		if (image == null) {
			return false;
		}
		String resourceUrl = dlnaResourceUrl(image, thumbnail);
		return resourceUrl != null && !resourceUrl.equals(originalUrl);
	}
	/**
	 * Returns the refreshed item when the failure was a 401, or when the item's URL changed.
	 * Otherwise it returns null, meaning a retry would repeat the same request.
	 */
	private static SnapImage dlnaImageForRetry(SnapImage image, String originalUrl,
	                                           boolean thumbnail, boolean authorizationFailure) {
		if (image == null) {
			return null;
		}
		if (authorizationFailure || hasDifferentDLNAResource(image, originalUrl, thumbnail)) {
			return image;
		}
		return null;
	}
	/**
	 * Returns the thumbnail URL for a DLNA video that has one, for a thumbnail request when one
	 * exists, or whenever the large URL is missing or empty (the result may then be null).
	 * Otherwise it returns the large URL.
	 */
	public static String dlnaResourceUrl(SnapImage image, boolean thumbnail) {
		if (image == null) {
			return null;
		}
		String largeUrl = (String)image.get("url");
		String thumbnailUrl = (String)image.get("thumbnail");
		if (((PhotoUtils.isDLNAVideo(image.m_data) &&
				thumbnailUrl != null && !thumbnailUrl.isEmpty()) ||
				(thumbnail && thumbnailUrl != null && !thumbnailUrl.isEmpty())) ||
			largeUrl == null || largeUrl.isEmpty()) {
			return thumbnailUrl;
		}
		return largeUrl;
	}
	/**
	 * The public overloads default downloadNew to true, interactive to false, the connection to
	 * the active one and cacheResults to true.
	 */
	public List<SnapImage> getImages(Context context, SnapAlbum album, int page, boolean recreating, String user) throws UserException {
		return getImages(context, album, page, recreating, user, true);
	}
	public List<SnapImage> getImages(Context context, SnapAlbum album, int page, boolean recreating, String user, boolean downloadNew) throws UserException {
		return getImages(context, album, page, recreating, user, downloadNew, false);
	}
	public List<SnapImage> getImages(Context context, SnapAlbum album, int page, boolean recreating, String user, boolean downloadNew, boolean interactive) throws UserException {
		return getImages(context, album, page, recreating, user, downloadNew, interactive, null, true);
	}
	/**
	 * Returns an album's items with folders first, hidden folders removed and the album's sort
	 * applied. The raw list comes from memory, then the gzipped IMAGES_ file, then the server, and
	 * when freshly fetched it is written back to the file. It returns null when nothing is cached
	 * and no fetch was allowed, when an interactive fetch fails, or when the DLNA connection
	 * changes during a load.
	 */
	private List<SnapImage> getImages(Context context, SnapAlbum album, int page, boolean recreating, String user, boolean downloadNew, boolean interactive, DLNAConnection dlnaConnection, boolean cacheResults) throws UserException {
		// The time zone is set on the shared parser under its lock before any modifiedDate below
		// is parsed.
		synchronized (sDateParser) {
			sDateParser.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		JSONArray array = null;
		String id = (String)album.get("id");
		// Only DLNA albums get a connection. An explicit one from a refresh flight wins over the
		// currently active one, so the whole load stays on one server.
		DLNAConnection connection = PhotoUtils.isDLNA(album.m_data) ? (dlnaConnection != null ? dlnaConnection : DLNADiscoverConnections.activeConnection(context)) : null;

		// Search results are never served from cache.
		if (id != null && id.startsWith("SEARCH"))
			recreating = true;

		String file = FILE_IMAGES + "_" + id;
		// DLNA ids are percent-encoded, so characters such as '/' become %2F in the file name.
		if (PhotoUtils.isDLNA(album.m_data))
			file = FILE_IMAGES + "_" + Uri.encode(id);
		if (recreating) {
			LoadLocalAlbums.clearCaches();
		}

		// The cache file's previous modification time is read before it might be rewritten. It is
		// 0 when the file is missing, and it is compared with item dates below.
		File cacheFile = (PhotoUtils.isService(album.m_data) ? SDKHelper.getFileStreamPath(m_context, file) : m_context.getFileStreamPath(file));
		long lastModified = cacheFile != null ? cacheFile.lastModified() : 0;

		if (id != null && id.startsWith("SEARCH"))
			recreating = true;

		// The memory cache is skipped when reloading. A cleared SoftReference also counts as a
		// miss.
		SoftReference<List<SnapImage>> ref = !recreating ? m_images.get(id) : null;
		List<SnapImage> list = ref != null ? ref.get() : null;

		if (list == null && !recreating) {
			try (FileInputStream is = !(PhotoUtils.isService(album.m_data)) ? m_context.openFileInput(file) : SDKHelper.openFileInput(m_context, file);
				GZIPInputStream zis = new GZIPInputStream(is)) {
				long start = System.currentTimeMillis();
				BufferedInputStream in = new BufferedInputStream(zis, 8192);
				byte [] buffer = new byte[1024];
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				BufferedOutputStream bos = new BufferedOutputStream(out, 8192);
				int read;
				while ((read = in.read(buffer)) != -1) {
					bos.write(buffer, 0, read);
				}
				bos.flush();
				long infile = System.currentTimeMillis();

				String contents = out.toString();
				array = new JSONArray(contents);

				long parsed = System.currentTimeMillis();
				log("Alex - Image file loaded. " + (infile - start) + "ms to read file. " + (parsed - infile) + "ms to parse it.  Total: " + (parsed- start));

				in.close();
				is.close();
				zis.close();
				bos.close();
				out.close();

			}
			catch (FileNotFoundException e) {
			}
			catch (Throwable e) {
				// An unreadable list file is deleted, and the method continues as if there were no
				// cache.
				if (PhotoUtils.isService(album.m_data))
					SDKHelper.deleteFile(m_context, file);
				else
					m_context.deleteFile(file);
			}
		}

		SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean fetchedOnline = false;
		// Fetches when downloading is allowed (downloadNew, or interactive) and either nothing was
		// cached or a reload is forced.
		if ((downloadNew || interactive) && ((list == null && array == null) || recreating)) {
			try {
				if (!recreating && interactive && !Constants.NFOLIO) {
					// brief delay before an interactive load
					try {
						Thread.sleep(50);
					}
					catch (Throwable t) {
					}
				}
				// Every non-local album, DLNA included, logs in before fetching.
				if (!PhotoUtils.isLocal(album.m_data))
					SnapBasicOperations.login(context, m_account);
				if (connection != null) {
					// A DLNA folder is listed by its PROP_DLNA_ID, or failing that by the id with
					// DLNAItem.stripId applied.
					Object dlnaId = album.get(DLNAItem.PROP_DLNA_ID);
					String parentId = dlnaId != null && !dlnaId.toString().isEmpty() ? dlnaId.toString() : DLNAItem.stripId(id);
					array = DLNALoadMedia.loadJSON(context, connection, parentId, (String)album.get("title"));
				} else
					array = SnapImageOperations.getImages(context, this, album, 1);
			}
			catch (UserException e) {
				// Only non-DLNA loads retry once after an invalid session. Other errors propagate
				// for non-interactive calls. Interactive calls return null, except with NFOLIO
				// when stopSlideshowException accepts the error, in which case it propagates.
				if (connection == null && e.getResourceText() == R.string.error_invalidsession) {
					if (!PhotoUtils.isLocal(album.m_data))
						SnapBasicOperations.login(m_context, m_account);
					array = SnapImageOperations.getImages(context, this, album, 1);
				}
				else if (!interactive || (Constants.NFOLIO && PhotoUtils.stopSlideshowException(context, e)))
					throw e;
				else
					return null;
			}
			// If the active server changed during the load, nothing is written or cached for this
			// result.
			if (connection != null && !isActiveDLNAConnection(context, connection)) {
				return null;
			}
			// Marks a real online load. Only such loads may become a DLNA snapshot below.
			fetchedOnline = array != null;

			// A failure to save the list file is only logged. The fetched list is still used.
			try {
				FileOutputStream os = null;
				if (PhotoUtils.isService(album.m_data))
					os = SDKHelper.openFileOutput(m_context, file, Context.MODE_PRIVATE);
				else
					os = m_context.openFileOutput(file, Context.MODE_PRIVATE);
				GZIPOutputStream zos = new GZIPOutputStream(os);
				BufferedOutputStream bos = new BufferedOutputStream(zos, 8192);
				bos.write(array.toString().getBytes());
				bos.flush();
				zos.flush();
				os.flush();
				bos.close();
				zos.close();
				os.close();
			}
			catch (FileNotFoundException e) {
				log("FileNotFound while writing images file?", e);
			}
			catch (Throwable e) {
				log("Problem while writing images file?", e);
			}

			SharedPreferences.Editor editor = appPreferences.edit();
			// Records when this album was last fetched, keyed by "lastRefreshed" plus the album
			// id.
			editor.putLong("lastRefreshed" + id, System.currentTimeMillis());
			SDKHelper.commit(editor);
		}
		boolean sortRequired = false;
		// Converts JSON into items when there was no usable memory copy or a reload was forced.
		// Without a memory copy and without JSON, it returns null.
		if (list == null || recreating) {
			if (array == null)
				return null;
			list = SnapImageOperations.fromJSON(context, album, array);
			// On reload, each item dated after the previous cache file is treated as changed. Its
			// stored metadata and its cached thumbnail and full-size files are deleted, and the
			// whole bitmap cache is cleared. For example, a cache file last written at 1,000,000
			// ms and an item dated 1,500,000 ms marks that item changed.
			if (recreating && list != null) {
				for (SnapImage image : list) {
					String modifiedDate = (String)image.get("modifiedDate");
					if (modifiedDate != null) {
						try {
							long lImageDate;
							synchronized (sDateParser) {
								lImageDate = sDateParser.parse(modifiedDate).getTime();
							}

							if (lImageDate > lastModified) {
								log("Online newer: " + image.get("title") + " " + modifiedDate);
								try {
									MetaUtils.deletePhotoMetadata(m_context, image.m_data);
								}
								catch (Throwable e) {
									log("", e);
								}
								sortRequired = true;
								File file2 = new File(getImageFileURL(context, (String)album.get("id"), image, "album", true));
								if (file2.exists()) {
									file2.delete();
									getImageCache().clear();
								}
								File file3 = new File(getImageFileURL(context, (String)album.get("id"), image, "image", false));
								if (file3.exists()) {
									file3.delete();
									getImageCache().clear();
								}
							}
						}
						catch (Throwable t) {
							log("", t);
						}
					}
					else {
						// Items without a modifiedDate string are compared by their numeric
						// date_long instead.
						Long dateLong = (Long)image.get("date_long");
						if (dateLong != null) {
							try {
								if (dateLong > lastModified) {
									log(
											"Online newer: " + image.get("title") + " " + dateLong);
									try {
										MetaUtils.deletePhotoMetadata(m_context, image.m_data);
									} catch (Throwable e) {
										log("", e);
									}
									sortRequired = true;
									File file2 = new File(getImageFileURL(context, (String) album.get("id"), image, "album", true));
									if (file2.exists()) {
										file2.delete();
										getImageCache().clear();
									}
									File file3 = new File(getImageFileURL(context, (String) album.get("id"), image, "image", false));
									if (file3.exists()) {
										file3.delete();
										getImageCache().clear();
									}
								}
							} catch (Throwable t) {
								Bravazo.log("", t);
							}
						}
					}
				}
			}
		}

		// Folders hidden through "a" + id preferences are removed. mediaCount counts only photos and
		// videos.
		List<SnapImage> sortedList = new ArrayList<SnapImage>();
		// Defaults to true, so folders are hidden unless the preference is turned off.
		boolean hideAlbums = appPreferences.getBoolean("hideAlbums", true);
		int mediaCount = 0;
		for (int i = 0; i < list.size(); ++i) {
			SnapImage image = list.get(i);
			if (image != null) {
				String type = (String) image.get("type");
				if ("photo".equals(type) || "video".equals(type))
					++mediaCount;
			}
			// Non-folder items, including null entries, are always kept at this stage. Null
			// entries are dropped when folders and others are split below.
			if (image != null && "folder".equals(image.get("type"))) {
				String folderId = (String)image.get("id");
				boolean hide = hideAlbums && appPreferences.getBoolean("a" + folderId, false);
				if (!hide)
					sortedList.add(image);
			}
			else {
				sortedList.add(image);
			}
		}

		// When the item count differs from the stored "a_" plus id count, sortRequired is set. For
		// example, a stored count of 10 and a fetched list of 12 items sets it. The media count is
		// stored as "c_" plus the id.
		if (array != null) {
			if (appPreferences.getInt("a_" + id, 0) != array.length())
				sortRequired = true;
			SharedPreferences.Editor editor = appPreferences.edit();
			editor.putInt("a_" + id, array.length());
			editor.putInt("c_" + id, mediaCount);
			SDKHelper.commit(editor);
		}

		// Clears the album's RANDOM session string whenever its contents changed.
		if (sortRequired) {
			SDKHelper.setSessionString(context, id + "RANDOM", null);
		}

		// Stable split with folders first, each group keeping its current order, before any sort
		// is applied.
		List<SnapImage> folders = new ArrayList<SnapImage>();
		List<SnapImage> others = new ArrayList<SnapImage>();
		for (SnapImage image : sortedList) {
			if (image != null) {
				if ("folder".equals(image.get("type"))) {
					folders.add(image);
				} else {
					others.add(image);
				}
			}
		}
		folders.addAll(others);

		// Interactive loads keep the folders-first order unsorted when randomizeMultiSlideshow is
		// on, which is the default.
		if (interactive && appPreferences.getBoolean("randomizeMultiSlideshow", true))
			sortedList = folders;
		else
			sortedList = sortImages(context, album, folders);

		// Caches the raw list, not the filtered and sorted one, so hide preferences and sorting
		// are applied again on each call.
		m_images.put(id, new SoftReference<List<SnapImage>>(list));
		// Only a fresh online load, on a call that allows caching and on a server that is still
		// active, becomes the album's DLNA snapshot. It is not marked as a refresh success.
		if (fetchedOnline && cacheResults && connection != null && isActiveDLNAConnection(context, connection)) {
			rememberDLNAAlbumSnapshot(dlnaRefreshKey(connection, id), sortedList, false);
		}
		m_lastUsed = list;

		return sortedList;
	}
	/**
	 * Looks for a ".thumbnail" file first in the offline folder "." plus id, then in the existing
	 * photo directory for that id. It returns the absolute path, or null.
	 */
	public String getSetThumbnailFilename(Context context, String id) {
		String rep = "." + id;
		File thumbFile = SDKHelper.getOfflinePhotoFile(context, rep + "/.thumbnail");
		if (thumbFile.exists())
			return thumbFile.getAbsolutePath();

		File folderFile = new File(SDKHelper.getExistingPhotoDirectory(context, rep), ".thumbnail");
		if (folderFile.exists())
			return folderFile.getAbsolutePath();
		return null;
	}
	/**
	 * Resolves an album cover path. Contact and group ids go to their icon helpers. Otherwise an
	 * explicit ".thumbnail" file is tried first in the offline folder and then in the photo
	 * directory, and after that the album's image subfolders are scanned.
	 */
	public String getRandomThumbnailFilename(Context context, String id, boolean root) {
		if (FILE_CONTACTS.equals(id))
			return getRandomContactIcon(context);
		if (FILE_GROUPS.equals(id))
			return getRandomGroupIcon(context);

		String filename = null;
		String rep = "." + id;

		File thumbFile = SDKHelper.getOfflinePhotoFile(context, rep + "/.thumbnail");
		if (thumbFile.exists())
			return thumbFile.getAbsolutePath();

		File folderFile = SDKHelper.getExistingPhotoDirectory(context, rep);
		if (folderFile.exists()) {
			File file = new File(folderFile, ".thumbnail");
			if (file.exists()) {
				return file.getAbsolutePath();
			}

			String folders[] = folderFile.list();
			if (folders != null && folders.length > 0) {
				// For the root, each subfolder is tried in listing order until one holds a file
				// accepted by isCurrentThumbnailFilename. Otherwise only the first listed
				// subfolder is searched, for a name containing "-Ti" after its first character.
				// File.list() guarantees no order.
				int retry = root ? folders.length : 1;

				for (int t = 0; t < retry && filename == null; ++t) {
					int r = t % folders.length;

					String list[] = new File(folderFile, folders[r]).list();
					if (list != null) {
						for (int i = 0; i < list.length; ++i) {
							if (root && LoadLocalBitmap.isCurrentThumbnailFilename(list[i])) {
								filename = "/" + folders[r] + "/" + list[i];
								break;
							} else if (!root && list[i].indexOf("-Ti") > 0) {
								filename = "/" + folders[r] + "/" + list[i];
								break;
							}
						}
					}
				}
			}
		}

		if (filename != null)
			return new File(folderFile, filename).getAbsolutePath();
		return null;
	}
	/**
	 * Picks one entry of .contacticons. The Random is seeded with the array's identity hash code,
	 * so the choice can vary between calls. A single entry is returned directly.
	 */
	public String getRandomContactIcon(Context context) {
		File folderFile = SDKHelper.getExistingPhotoDirectory(context, ".contacticons");
		if (folderFile.exists()) {
			String folders[] = folderFile.list();
			if (folders != null && folders.length > 0) {
				Random random = new Random(folders.hashCode());
				int r = folders.length > 1 ? random.nextInt(folders.length) : 0;
				return new File(folderFile, folders[r]).getAbsolutePath();
			}
		}
		return null;
	}
	/**
	 * Looks in .INTERESTINGNESS, then .FAVORITES, then .CONTACTS. It uses the first directory that
	 * exists, picks one subfolder from it and returns its first "-Ti" file.
	 */
	public String getRandomGroupIcon(Context context) {
		String filename = null;

		File folderFile = SDKHelper.getExistingPhotoDirectory(context, ".INTERESTINGNESS");
		if (!folderFile.exists())
			folderFile = SDKHelper.getExistingPhotoDirectory(context, ".FAVORITES");

		if (!folderFile.exists())
			folderFile = SDKHelper.getExistingPhotoDirectory(context, ".CONTACTS");

		if (folderFile.exists()) {
			String folders[] = folderFile.list();
			if (folders != null && folders.length > 0) {
				Random random = new Random(folders.hashCode());
				int r = folders.length > 1 ? random.nextInt(folders.length) : 0;

				String list[] = new File(folderFile, folders[r]).list();
				if (list != null) {
					for (int i = 0; i < list.length; ++i) {
						if (list[i].indexOf("-Ti") > 0) {
							filename = "/" + folders[r] + "/" + list[i];
							break;
						}
					}
				}
			}
		}

		if (filename != null)
			return new File(folderFile, filename).getAbsolutePath();
		return null;
	}
	/**
	 * With NEW_DIRECTORIES, all files share one storage root instead of a per-album, per-image
	 * folder. A thumbnail must match LoadLocalBitmap's thumbnail name exactly. Otherwise the first
	 * name containing "-Ti" after its first character is returned.
	 */
	public String getImageFilename(Context context, String id, String imageId, boolean thumbnail) {
		String filename = null;

		File folderFile = SDKHelper.getExistingPhotoDirectory(context, "." + id + "/" + "." + imageId + "/");
		if (Constants.NEW_DIRECTORIES)
			folderFile = SDKHelper.getExistingPhotoDirectory(context, "");
		if (folderFile.exists()) {

			String list[] = folderFile.list();
			if (list != null) {
				for (int i = 0; i < list.length; ++i) {
					if (thumbnail) {
						if (list[i].equals(LoadLocalBitmap.getThumbnailFilename(imageId))) {
							filename = list[i];
							break;
						}
					} else if (list[i].indexOf("-Ti") > 0) {
						filename = list[i];
						break;
					}
				}
			}
		}
		if (filename != null)
			return new File(folderFile, filename).getAbsolutePath();
		return null;
	}

	/**
	 * Builds the cache path that getImage uses for the same item. A lowercase ".jpg" is removed
	 * from the id, then "-Ti.jpg" is added for thumbnails or ".jpg" for full images unless the id
	 * ends in .gif. For example, "IMG_1.jpg" gives "IMG_1-Ti.jpg" or "IMG_1.jpg", and "anim.GIF"
	 * stays "anim.GIF". The name is then adjusted by PhotoUtils.conformFilename.
	 */
	public String getImageFileURL(Context context, String id, SnapImage image, String type, boolean thumbnail) {
		String imageId = (String)image.get("id");
		String filename = imageId;
		boolean gif = imageId.toLowerCase(Locale.US).endsWith(".gif");
		if (imageId.endsWith(".jpg")) {
			filename = imageId.substring(0, imageId.lastIndexOf('.'));
		}
		if (thumbnail)
			filename += "-Ti.jpg";
		else if (!gif)
			filename += ".jpg";

		String rep = "." + id + "/" + "." + imageId + "/";
		if (Constants.NEW_DIRECTORIES)
			rep = "";
		File f = SDKHelper.getPhotoFile(context, rep);

		File localFile = new File(f, PhotoUtils.conformFilename(filename, image.m_data, thumbnail));
		File finalFile = SDKHelper.getExistingPhotoFile(context, rep + localFile.getName());
		return finalFile.getAbsolutePath();
	}

	/**
	 * Recycled bitmaps are treated as misses.
	 */
	public Bitmap checkCache(String path) {
		Bitmap bitmap = m_bitmaps.get(path);
		if (bitmap != null && !bitmap.isRecycled())
			return bitmap;
		return null;
	}
	public void putCache(String path, Bitmap bitmap) {
		if (bitmap != null)
			m_bitmaps.put(path, bitmap);
	}
	public Bitmap getImage(Context context, Activity activity, ICancelTask task, final TextView tv, String id, String imageId, SnapImage image, String type, int border, boolean thumbnail) throws UserException {
		return getImage(context, activity, task, tv, id, imageId, image, type, border, thumbnail, true);
	}
	/**
	 * Returns a bitmap for the item, downloading it to its cache file first when that file is
	 * missing or empty. Concurrent calls for the same SnapImage object are serialised, and the
	 * bitmap cache is checked both before and after taking that lock. With cache false, the file
	 * is ensured on disk but nothing is read, so the result is null.
	 */
	public Bitmap getImage(Context context, Activity activity, ICancelTask task, final TextView tv, String id, String imageId, SnapImage image, String type, int border, boolean thumbnail, boolean cache) throws UserException {
		String filename = imageId;
		boolean gif = imageId.toLowerCase(Locale.US).endsWith(".gif");
		if (imageId.endsWith(".jpg")) {
			filename = imageId.substring(0, imageId.lastIndexOf('.'));
		}

		// A type ending in "album" or "/picture" also uses the thumbnail file name, although the
		// thumbnail flag passed on to conformFilename and the download stays as given.
		if (thumbnail || (type != null && (type.endsWith("album") || type.endsWith("/picture")))) {
			filename += "-Ti.jpg";
		}
		else if (!gif) {
			filename += ".jpg";
		}

		PreferenceManager.getDefaultSharedPreferences(activity);
		String dir = SDKHelper.getDataDirectoryProperty(activity);
		File file = new File(dir);
		// Storage state is checked only when the default data directory does not exist yet. An
		// unmounted state other than "unknown" raises the matching storage error.
		if (!file.exists() && dir.equals(SDKHelper.getDefaultDataDirectory(activity))) {
			String state = Environment.getExternalStorageState();
			if (!Environment.MEDIA_MOUNTED.equals(state) && !"unknown".equals(state)) {
				log("Bad storage state: " + state + " for location: " + dir);
				throw new UserException(PhotoUtils.getStorageStateMessage(state));
			}
		}
		String rep = "." + id + "/" + "." + imageId + "/";
		if (Constants.NEW_DIRECTORIES)
			rep = "";

		File f = SDKHelper.getPhotoFile(context, rep);
		f.mkdirs();
		File localFile = new File(f, PhotoUtils.conformFilename(filename, image.m_data, thumbnail));
		File finalFile = SDKHelper.getExistingPhotoFile(context, rep + localFile.getName());
		// Fast path without the per-item lock.
		if (cache) {
			Bitmap bitmap = m_bitmaps.get(finalFile.getAbsolutePath());
			if (bitmap != null && !bitmap.isRecycled())
				return bitmap;
		}
		if (task != null && task.isCancelled()) {
			return null;
		}

		// Locking on the item lets a second caller wait for the first download and then find its
		// bitmap in the cache.
		synchronized (image) {
			if (task != null && task.isCancelled()) {
				return null;
			}
			if (cache) {
				Bitmap bitmap = m_bitmaps.get(finalFile.getAbsolutePath());
				if (bitmap != null && !bitmap.isRecycled())
					return bitmap;
			}
			File parent = SDKHelper.getPhotoFile(context, "." + id + "/");
			if (Constants.NEW_DIRECTORIES)
				parent = SDKHelper.getPhotoStorageRoot(context);
			parent.mkdir();
			File f1 = new File(parent, "." + imageId + "/");
			if (Constants.NEW_DIRECTORIES)
				f1 = parent;
			f1.mkdir();
			f.mkdirs();
			// A length of 0 covers both a missing file and an empty one.
			if (finalFile.length() == 0) {
				if (activity != null && tv != null) {
					// In a GalleryActivity, the progress label is cleared and shown on the UI
					// thread while the download runs.
					if (activity instanceof GalleryActivity) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (activity instanceof GalleryActivity)
									tv.setText("");
								tv.setVisibility(View.VISIBLE);
							}
						});
					}
				}
				// Service items need a connection and a fresh login. Offline, the method returns
				// null without downloading.
				if (activity != null && PhotoUtils.isService(image.m_data)) {
					if (SDKHelper.isConnected(activity)) {
						SnapBasicOperations.login(activity, m_account);
					} else {
						return null;
					}
				}
				downloadBitmap(context, task, this, finalFile, image, thumbnail, image.get("downsample") != null);
			}
			if (task != null && task.isCancelled()) {
				return null;
			}
			Bitmap bitmap = null;
			// Clears the shared OOM flag, which decides below whether a failed read is worth one
			// delete-and-redownload retry.
			if (cache) {
				oom = false;
				bitmap = readBitmap(finalFile, thumbnail);

				// A failed read without an OOM deletes the file, downloads it again and reads it
				// again. A second failure is only logged, and null is returned.
				if (bitmap == null && !oom) {
					log("Error reading bitmap from file on 1st try, retrying: " + finalFile.getAbsolutePath() + " file.length: " + finalFile.length() + " " + finalFile.canRead());
					if (task != null && task.isCancelled()) {
						return null;
					}
					log("Deleting file before redownloading: " + finalFile.delete());
					if (task != null && task.isCancelled()) {
						return null;
					}
					if (activity != null && PhotoUtils.isService(image.m_data)) {
						if (!SDKHelper.isConnected(activity))
							return null;
						SnapBasicOperations.login(activity, m_account);
					}
					downloadBitmap(context, task, this, finalFile, image, thumbnail, image.get("downsample") != null);
					if (task != null && task.isCancelled()) {
						return null;
					}
					bitmap = readBitmap(finalFile, thumbnail);
					if (bitmap == null) {
						log("Error reading bitmap from file on 2nd try: " + finalFile.getAbsolutePath() + " file: " + finalFile.length() + " " + finalFile.canRead());
					}
				}
			}
			// A false result from putIfNotCancelled makes the method return null instead of the
			// bitmap.
			if (bitmap != null && !m_bitmaps.putIfNotCancelled(finalFile.getAbsolutePath(), bitmap, task)) {
				return null;
			}
			return bitmap;
		}
	}

	/**
	 * Writes an item's image into the given file. Local types go through PhotoUtils. Everything
	 * else logs in, reads the Drive file metadata and downloads from its thumbnail link, or from
	 * the download URL for GIFs. An interrupted transfer deletes the partial file and is
	 * swallowed.
	 */
	public static void downloadBitmap(Context context, ICancelTask task, Bravazo bravazo, File file, SnapImage image, boolean thumbnail, boolean downsample)
			throws UserException {
		boolean isDLNA = PhotoUtils.isDLNA(image.m_data);
		try {
			if (PhotoUtils.isLocal(image.m_data)) {
				PhotoUtils.downloadBitmap(context, image.m_data, file, thumbnail);
				return;
			}
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(metrics);
			int sWidth = metrics.widthPixels;
			int sHeight = metrics.heightPixels;
			// The longer screen side picks the requested size for full images. For example, a
			// 1080x2340 screen gives 2048, and 1280x800 gives 1280.
			int longSide = sWidth > sHeight ? sWidth : sHeight;

			SnapBasicOperations.login(context, bravazo.getAccount());
			Drive.Files.Get get = Account.getDrive(context).files().get((String) image.get("id"));
			SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(SharedConstants.APPLICATION_CONTEXT);
			// All-drives support is requested when remote config force_all_drives or the
			// forceAllDrives preference is set.
			if (RemoteConfig.bool("force_all_drives") || appPreferences.getBoolean("forceAllDrives", false)) {
				get.setSupportsAllDrives(true);
			}
			com.google.api.services.drive.model.File result = get.execute();
			if (thumbnail) {
				if (result.getThumbnailLink() != null) {
					// TVs and tablets request the thumbnail link with its "=s220" part replaced by
					// "=s320". Phones use the link as given.
					if (SDKHelper.isTV(context) || SDKHelper.isTablet(context))
						HttpHelpers.getImage(task, bravazo, file, result.getThumbnailLink().replace("=s220", "=s320"));
					else
						HttpHelpers.getImage(task, bravazo, file, result.getThumbnailLink());
					try {
						// With storage_webp_thumbnails set, the downloaded thumbnail is decoded
						// and rewritten through BitmapUtils.writeBitmap. A failure is logged and
						// the original file is kept.
						if (((thumbnail && RemoteConfig.bool("storage_webp_thumbnails"))
								|| (!thumbnail && RemoteConfig.bool("storage_webp_lightbox")))
								&& file.exists()) {
							Bitmap bitmap = readBitmap(file, thumbnail);
							if (bitmap != null) {
								BitmapUtils.writeBitmap(bitmap, file, thumbnail);
								bitmap.recycle();
							}
						}
					} catch (Throwable t) {
						log("Alex - reencode exception", t);
					}
				} else {
					Bravazo.log("thumbnail link was null for " + file.getAbsolutePath());
				}
			} else {
				if (result.getThumbnailLink() != null) {
					// Screen long sides of up to 800, 1024, 1280, 1600 and 1920 pixels map to
					// those sizes, and anything larger maps to 2048.
					String size = "2048";
					if (longSide <= 800) {
						size = "800";
					} else if (longSide <= 1024) {
						size = "1024";
					} else if (longSide <= 1280) {
						size = "1280";
					} else if (longSide <= 1600) {
						size = "1600";
					} else if (longSide <= 1920) {
						size = "1920";
					}

					try {
						// For videos, when the video is smaller than the chosen size in both
						// dimensions, its larger dimension is used instead. A 1280x720 video with
						// 2048 chosen requests 1280.
						if ("video".equals(image.get("type"))) {
							String mediaMetadata = (String) image.get("videoMediaMetadata");
							JSONObject videoMediaMetadata = new JSONObject();
							if (mediaMetadata != null) {
								videoMediaMetadata = new JSONObject(mediaMetadata);
								if (videoMediaMetadata.has("width")) {
									int w = videoMediaMetadata.getInt("width");
									int h = videoMediaMetadata.getInt("height");
									if ((Integer.parseInt(size) > w) && (Integer.parseInt(size) > h))
										size = "" + Math.max(w, h);
								}
							}
						}
					}
					catch (Throwable t) {
						Bravazo.log("", t);
					}
					if (file.getAbsolutePath().toLowerCase().endsWith(".gif"))
						HttpHelpers.getImage(task, bravazo, file, result.getDownloadUrl());
					else
						HttpHelpers.getImage(task, bravazo, file, result.getThumbnailLink().replace("=s220", "=s" + size));
					if (task != null && task.isCancelled()) {
					}
				}
			}
		}
		catch (InterruptedIOException e) {
			// For DLNA items the partial file is kept.
			if (!isDLNA)
				file.delete();
		}
		catch (UserException e) {
			throw e;
		}
		catch (Throwable t) {
			// A "404 not found" message becomes error_nophoto. Interruptions and
			// "setdatasourcecallback" errors are swallowed. Anything else is logged, passed to
			// checkInvalidGrant and rethrown as error_json.
			if (!isDLNA)
				file.delete();
			if (t.toString().toLowerCase().contains("404 not found"))
				throw new UserException(R.string.error_nophoto, t);
			else if (SystemUtils.exceptionContains(t, "interrupted")) {

			}
			else if (SystemUtils.exceptionContains(t, "setdatasourcecallback")) {

			}
			else {
				log("Alex - download bitmap exception", t);
				Constants.checkInvalidGrant(context, t);
				throw new UserException(R.string.error_json, t);
			}
		}
	}
	private static Bitmap readBitmap(File file, boolean thumb) {
		return BitmapUtils.readBitmap(file, thumb);
	}

	/**
	 * Fetches the comments, logs in again and retries once on an invalid session, then converts
	 * the JSON.
	 */
	public List<SnapComment> getComments(Activity activity, boolean recreating, String id, int limit) throws UserException {
		JSONArray array;
		try {
			array = SnapCommentOperations.getComments(activity.getBaseContext(), m_account, recreating, id);
		}
		catch (UserException e) {
			if (e.getResourceText() == R.string.error_invalidsession) {
				SnapBasicOperations.login(activity.getBaseContext(), m_account);
				array = SnapCommentOperations.getComments(activity.getBaseContext(), m_account, recreating, id);
			}
			else
				throw e;
		}

		return SnapCommentOperations.fromJSON(array);
	}
	public SnapStatistics getStats(Activity activity, boolean recreating, String id) throws UserException {
		JSONObject object = null;

		return SnapStatOperations.fromJSON(object);
	}
	/**
	 * Logs in and uploads, and retries once after logging in again if the session was invalid.
	 */
	public String uploadImage(Context context, Activity activity, String source, String parent, String name, String title, boolean submit, boolean independent, boolean smugmug, String type, String service) throws UserException {
		try {
			SnapBasicOperations.login(context, m_account);
			return SnapUploadOperations.upload(context, m_account, source, parent, name, title, submit, type, service);
		}
		catch (UserException e) {
			if (e.getResourceText() == R.string.error_invalidsession) {
				SnapBasicOperations.login(activity.getBaseContext(), m_account);
				return SnapUploadOperations.upload(context, m_account, source, parent, name, title, submit, type, service);
			}
			else
				throw e;
		}
	}
	/**
	 * At most once per STORAGE_TTL, frees space in the photo storage. It throws error_freespace
	 * when little could be freed and less than 10,485,760 bytes remain.
	 */
	public void ensureSpace(Context context, String albumId) throws UserException {
		SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		// The timestamp is stored before any work, so a failing check is not repeated until the
		// interval has passed again.
		long lastSpaceCheck = System.currentTimeMillis() - appPreferences.getLong("last_ensure_space", 0);

		// Zero or negative elapsed time, for example after the clock moved backwards, also
		// triggers a check.
		if (lastSpaceCheck <= 0 || lastSpaceCheck >= STORAGE_TTL) {
			SharedPreferences.Editor editor = appPreferences.edit();
			editor.putLong("last_ensure_space", System.currentTimeMillis());
			editor.apply();

			// In photo-cache storage mode, the free byte count is sent to Crashlytics and the
			// cache is shrunk by SDKHelper.ensurePhotoCacheSize, unless a cleanup is already
			// running.
			if (SDKHelper.usesPhotoCacheStorage(context)) {
				try {
					File directory = SDKHelper.getPhotoStorageRoot(context);
					directory.mkdirs();
					if (directory.exists()) {
						StatFs statFs = new StatFs(directory.getPath());
						long bytesAvailable = statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
						FirebaseCrashlytics.getInstance().setCustomKey("free_storage", bytesAvailable);

						if (!mFreeingSpace) {
							synchronized (this) {
								try {
									mFreeingSpace = true;
									SDKHelper.ensurePhotoCacheSize(context, STORAGE_TTL);
								} finally {
									mFreeingSpace = false;
								}
							}
						}
					}
				} catch (Throwable t) {
					log("Alex - EnsureSpace", t);
				}
			} else {
				// Otherwise the space under the data directory plus the storage location is
				// compared with the reserve from Constants.getReserveSpace.
				String dir = SDKHelper.getDataDirectoryProperty(context);
				File file = new File(dir + SDKHelper.getStorageLocation(context));

				// space starts at Long.MAX_VALUE, so if measuring fails the final check never
				// throws.
				long space = Long.MAX_VALUE;
				long size = 0;
				try {
					file.mkdirs();
					if (!file.exists())
						return;
					StatFs statFs = new StatFs(file.getPath());

					long blockSize = statFs.getBlockSizeLong();
					long avail = statFs.getAvailableBlocksLong();

					space = avail * blockSize;
					FirebaseCrashlytics.getInstance().setCustomKey("free_storage", space);
					// When there is more free space than the reserve, or a cleanup is already
					// running, the method returns early and never reaches the final check.
					long reserved = Constants.getReserveSpace(context, statFs.getTotalBytes());
					if (space > reserved || mFreeingSpace)
						return;
					synchronized(this) {
						mFreeingSpace = true;
						mLowSpace = true;
						// The deficit is the bytes still needed. For example, 50 MB free and a 200
						// MB reserve give a target of 150 MB.
						long target = Math.abs(space - reserved);
						Log.i(Constants.LOG_TAG, "Alex - EnsureSpace space, not enough left.  Deficit: " + target);
						try {
							// Space is measured again after the lock is taken, since another
							// cleanup may have finished in the meantime.
							statFs = new StatFs(file.getPath());
							blockSize = statFs.getBlockSizeLong();
							avail = statFs.getAvailableBlocksLong();

							space = avail * blockSize;

							reserved = Constants.getReserveSpace(context, statFs.getTotalBytes());
							if (space > reserved)
								return;
							// Top-level entries are visited in random order, so repeated cleanups
							// do not always empty the same albums first.
							List<String> flist = Arrays.asList(file.list());
							Collections.shuffle(flist);
							for (String f : flist) {
								if (f.startsWith(".")) {
									// Only hidden directories other than .remote_uploads are
									// cleaned, two levels deep. Files older than STORAGE_TTL are
									// deleted until more bytes than the target have been freed.
									if (!f.equals(".remote_uploads")) {
										File d = new File(file, f);
										if (d.isDirectory()) {
											File[] ulist = d.listFiles();
											if (ulist.length > 0) {
												for (File uf : ulist) {
													if (size > target)
														break;
													File[] plist = uf.listFiles();
													if (plist != null && plist.length > 0) {
														for (File p : plist) {
															if (p.lastModified() < System.currentTimeMillis() - STORAGE_TTL) {
																size += p.length();
																p.delete();
															}
														}
													}
												}
											}
										}
									}
								}
								if (size > target)
									break;
							}
							Log.i(Constants.LOG_TAG, "Alex - EnsureSpace spaceSaved: " + size + " deficit: " + target);
						} catch (Throwable t) {
							Bravazo.log("EnsureSpace", t);
						}
						finally {
							mFreeingSpace = false;
						}
					}
				}
				catch (Throwable t) {
					log("Alex - EnsureSpace", t);
				}

				// The final check runs only after a cleanup pass, or after an exception once space
				// was measured. For example, 512 bytes freed with 8 MB free throws.
				if (size < 1024L && space < 10485760L)
					throw new UserException(R.string.error_freespace);
			}
		}
	}
	/**
	 * Consumes keys from the front of the list and returns the map value of the first key. If that
	 * value equals current, it takes the next key instead. For example, keys [5, 9] with 5→"a",
	 * 9→"b" and current "a" return "b" and leave the list empty. It returns null when no key
	 * remains.
	 */
	public String getNextKey(HashMap<Long, String>map, List<Long> keys, String current) {
		if (keys.size() > 0) {
			Long key = keys.remove(0);
			long k = key.longValue();
			if (map.get(key).equals(current)) {
				if (keys.size() > 0) {
					key = keys.remove(0);
					return map.get(key);
				}
			}
			else
				return map.get(key);
		}

		return null;
	}
	/**
	 * Returns the bitmap unchanged when neither side exceeds size. Otherwise it crops the centred
	 * square of the shorter side and scales it to size by size. For example, 400x300 with size 100
	 * crops from x=50 a 300x300 square and scales by 1/3 to 100x100.
	 */
	public static Bitmap resizeBitmap(Bitmap resourceImage, int size) {
		if (resourceImage == null)
			return null;

		if (resourceImage.getWidth() > size || resourceImage.getHeight() > size) {
			Matrix matrix = new Matrix();
			Bitmap bitmap = null;
			if (resourceImage.getWidth() >= resourceImage.getHeight()){

				matrix.postScale((float)size / (float)resourceImage.getHeight(), (float)size / (float)resourceImage.getHeight());

				bitmap = Bitmap.createBitmap(
						resourceImage,
						(resourceImage.getWidth() - resourceImage.getHeight()) / 2,
						0,
						resourceImage.getHeight(),
						resourceImage.getHeight(),
						matrix,
						true
						);
			}else {

				matrix.postScale((float)size / (float)resourceImage.getWidth(), (float)size / (float)resourceImage.getWidth());

				bitmap = Bitmap.createBitmap(
						resourceImage,
						0,
						(resourceImage.getHeight() - resourceImage.getWidth()) / 2,
						resourceImage.getWidth(),
						resourceImage.getWidth(),
						matrix,
						true
						);
			}
			return bitmap;
		}

		return resourceImage;
	}
	public Bitmap checkAlbumCache(String albumId) {
		return m_bitmaps.getAlbumBitmap(albumId);
	}
	public static long getAlbumBitmapCacheGeneration() {
		return m_bitmaps.getAlbumCacheGeneration();
	}
	public static boolean isAlbumBitmapCacheGenerationCurrent(long generation) {
		return m_bitmaps.isAlbumCacheGenerationCurrent(generation);
	}
	/**
	 * The caller passes the generation it read before building the bitmap. What the cache does
	 * with a stale generation is decided inside ImageCache.
	 */
	public Bitmap putAlbumCache(String albumId, String cacheKey, Bitmap bitmap, long cacheGeneration) {
		return m_bitmaps.putAlbumBitmap(albumId, cacheKey, bitmap, cacheGeneration);
	}
	public void removeAlbumCache(String albumId) {
		m_bitmaps.removeAlbumBitmap(albumId);
	}
	public static void clearAlbumBitmapCache() {
		m_bitmaps.clearAlbumBitmaps();
	}
	public ImageCache getImageCache() {
		return m_bitmaps;
	}
	/**
	 * Clears image lists and every bitmap, but keeps album lists and DLNA refresh state.
	 */
	public void clearImageCaches() {
		m_images.clear();
		m_bitmaps.clear();
		clearAlbumBitmapCache();
	}

	/**
	 * On a new thread, downloads the item's thumbnail, copies it to ".thumbnail" in the album's
	 * offline folder, clears the album's RANDOM session string and all image caches. The thumbnail
	 * lookups check that ".thumbnail" file first.
	 */
	public void setAsFolderThumbnail(Activity activity, final SnapAlbum album, final SnapImage image) {
		final long videoPosterSubmittedAt = SystemClock.elapsedRealtime();
		Thread thread = new Thread(new Runnable() { public void run() {
			// The submission time is entered into VideoPosterRequestContext for the whole job, and
			// the previous value is restored in finally, even when the work fails.
			Object previousPoster = VideoPosterRequestContext.enter(videoPosterSubmittedAt, null);
			try { try {
				String id = (String)image.get("id");
				String type = image.getURLForType(activity, "album");

				// getImage with cache true, so the thumbnail file exists afterwards unless the
				// download failed.
				getImage(activity.getBaseContext(), activity, null, null, (String)album.get("id"), id, image, type, 0, true);
				File cache = new File(getImageFileURL(activity, (String)album.get("id"), image, type, true));
				log("Alex - folder thumbnail: " + cache.getAbsolutePath() + " exists: " + cache.exists());
				if (cache.exists()) {

					String aid = (String)album.get("id");
					SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
					SDKHelper.setSessionString(activity, aid + "RANDOM", null);
					// Copied byte by byte in 1 KB chunks. A copy failure is logged and the
					// existing cache file is left alone.
					File f = SDKHelper.getOfflinePhotoFile(activity, "." + aid);
					f.mkdirs();
					File f1 = new File(f, ".thumbnail");

					try (
							FileInputStream in = new FileInputStream(cache);
							FileOutputStream out = new FileOutputStream(f1)
					) {
						byte[] buf = new byte[1024];
						int len;
						while ((len = in.read(buf)) > 0) {
							out.write(buf, 0, len);
						}
						log("Alex - folder thumbnail copied from " + cache.getAbsolutePath() + " to " + f1.getAbsolutePath());
					} catch (IOException e) {
						log("", e);
					}
				}
				clearImageCaches();
			} catch (Throwable t) {
				log("", t);
			}
			} finally {
				VideoPosterRequestContext.exit(previousPoster);
			}
		} });
		thread.start();
	}
	/**
	 * Network and local items read their metadata from their own sources before MetaUtils. For
	 * other supported items, stored metadata is used, or when there is none and the device is
	 * online, the original is downloaded through Drive and the metadata is written from that
	 * stream. This path requires Bravazo.INSTANCE to be set, and any failure yields null.
	 */
	public static PhotoMetadata loadMetadata(Context context, SnapImage image) {
		if (PhotoUtils.isNetwork(image.m_data)) {
			LoadSMBPhotos.readMetadata(context, image.m_data);
			return MetaUtils.readPhotoMetadata(context, image.m_data);
		}
		else if (PhotoUtils.isLocalType(image.m_data)) {
			LoadLocalPhotos.readMetadata(context, image.m_data);
			return MetaUtils.readPhotoMetadata(context, image.m_data);
		}
		else if (MetaUtils.supportsMetadata(image.m_data)) {
			try {
				PhotoMetadata metadata = MetaUtils.readPhotoMetadata(context, image.m_data);

				if (metadata == null && SDKHelper.isConnected(context)) {
					SnapBasicOperations.login(context, Bravazo.INSTANCE.getAccount());
					Drive.Files.Get get = Account.getDrive(context).files().get((String) image.get("id"));
					SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(SharedConstants.APPLICATION_CONTEXT);
					if (RemoteConfig.bool("force_all_drives") || appPreferences.getBoolean("forceAllDrives", false)) {
						get.setSupportsAllDrives(true);
					}
					com.google.api.services.drive.model.File result = get.execute();
					InputStream in = HttpHelpers.getImage(null, Bravazo.INSTANCE, null, result.getDownloadUrl(), true);
					metadata = MetaUtils.writePhotoMetadata(context, image.m_data, in);
				}
				Bravazo.log("Alex - loaded metadata: " + metadata);
				// With metadata_location_enabled, a location lookup for the coordinates is written
				// when none is stored and the device is online. The check and the write happen
				// together under mGeoLock.
				if (metadata != null && RemoteConfig.bool("metadata_location_enabled") && metadata.getLatitude() != null && metadata.getLongitude() != null) {
					synchronized (mGeoLock) {
						if (LocationUtils.readLocation(context, metadata.getLatitude(), metadata.getLongitude()) == null && SDKHelper.isConnected(context)) {
							LocationUtils.writeLocation(context, metadata.getLatitude(), metadata.getLongitude());
						}
					}

				}
				return metadata;
			}
			catch (Throwable t) {
				Bravazo.log("", t);
			}
		}
		return null;
	}
	/**
	 * Sorts in place by NaturalKey. The key is the item's name, but albums or items without a name
	 * use the title, and then the filename. The album flag is passed into each key, and the sorted
	 * order is written back into the same list.
	 */
	public static void naturalSort(List<SnapImage> images) {
		List<NaturalKey> keys = new ArrayList(images.size());
		for (int i = 0; i < images.size(); ++i) {
			SnapImage image = images.get(i);
			String sortKey = (String)image.get("name");
			if (sortKey == null || image.isAlbum())
				sortKey = (String)image.get("title");
			if (sortKey == null)
				sortKey = (String)image.get("filename");
			NaturalKey key = new NaturalKey(sortKey, false, image, image.isAlbum());

			keys.add(key);
		}

		// Sort the keys.
		Collections.sort(keys);

		// Write the sorted images back into the list.
		for (int i = 0; i < images.size(); ++i) {
			images.set(i, (SnapImage) keys.get(i).image);
		}
	}
	public static Bitmap getRoundedCornerBitmap(Context context, Bitmap in) {
		return in;
	}
	static final int color = 0xff424242;
	final static Rect rect50 = new Rect(0,0,50,50);
	final static RectF rectF50 = new RectF(rect50);

	/**
	 * The folder test returns before the direction flip, so folders always come first. With
	 * reverse true, the rest is in descending order. Items missing the date fall back to
	 * sequence.
	 */
	private class DateTakenComparator implements Comparator<SnapImage> {
		private boolean mReverse;

		public DateTakenComparator(boolean reverse) {
			mReverse = reverse;
		}

		public int compare(SnapImage arg0, SnapImage arg1) {
			String type0 = (String)arg0.get("type");
			String type1 = (String)arg1.get("type");
			if (type0 != null && type1 != null) {
				if (type0.equals("folder") && !type1.equals("folder"))
					return -1;
				if (!type0.equals("folder") && type1.equals("folder"))
					return 1;
			}
			Long date0 = SnapImage.getDateTaken(arg0);
			Long date1 = SnapImage.getDateTaken(arg1);
			Integer seq0 = (Integer)arg0.get("sequence");
			Integer seq1 = (Integer)arg1.get("sequence");
			int diff = 0;
			if (date0 != null && date1 != null) {
				diff= date0.compareTo(date1);
				if (diff == 0) {
					diff = seq0.compareTo(seq1);
				}
			}
			else
				diff = seq0.compareTo(seq1);
			if (mReverse) {
				if (diff < 0)
					return 1;
				if (diff > 0)
					return -1;
				return 0;
			}
			return diff;
		}
	}
	/**
	 * Same folder-first and direction rules. The property must hold a Long. An item without it
	 * sorts below every item with it; two such items are ordered by sequence.
	 */
	private class SizeComparator implements Comparator<SnapImage> {
		private String mProperty;
		private boolean mReverse;

		public SizeComparator(String property, boolean reverse) {
			mProperty = property;
			mReverse = reverse;
		}

		public int compare(SnapImage arg0, SnapImage arg1) {
			String type0 = (String)arg0.get("type");
			String type1 = (String)arg1.get("type");
			if (type0 != null && type1 != null) {
				if (type0.equals("folder") && !type1.equals("folder"))
					return -1;
				if (!type0.equals("folder") && type1.equals("folder"))
					return 1;
			}
			Long size0 = (Long)arg0.get(mProperty);
			Long size1 = (Long)arg1.get(mProperty);
			Integer seq0 = (Integer)arg0.get("sequence");
			Integer seq1 = (Integer)arg1.get("sequence");
			int diff = 0;
			if (size0 != null && size1 != null) {
				try {
					diff= size0.compareTo(size1);
					if (diff == 0) {
						diff = seq0.compareTo(seq1);
					}
				}
				catch (Throwable t) {
					Bravazo.log("", t);
					diff = seq0.compareTo(seq1);
				}
			}
			else if (size0 != null || size1 != null)
				diff = size0 != null ? 1 : -1;
			else
				diff = seq0.compareTo(seq1);
			if (mReverse) {
				if (diff < 0)
					return 1;
				if (diff > 0)
					return -1;
				return 0;
			}
			return diff;
		}
	}

	private class StringSizeComparator implements Comparator<SnapImage> {
		private String mProperty;
		private boolean mReverse;

		public StringSizeComparator(String property, boolean reverse) {
			mProperty = property;
			mReverse = reverse;
		}

		public int compare(SnapImage arg0, SnapImage arg1) {
			String type0 = (String)arg0.get("type");
			String type1 = (String)arg1.get("type");
			if (type0 != null && type1 != null) {
				if (type0.equals("folder") && !type1.equals("folder"))
					return -1;
				if (!type0.equals("folder") && type1.equals("folder"))
					return 1;
			}
			String size0 = (String)arg0.get(mProperty);
			String size1 = (String)arg1.get(mProperty);
			Integer seq0 = (Integer)arg0.get("sequence");
			Integer seq1 = (Integer)arg1.get("sequence");
			int diff = 0;
			if (size0 != null && size1 != null) {
				try {
					diff= Long.valueOf(size0).compareTo(Long.valueOf(size1));
					if (diff == 0) {
						diff = seq0.compareTo(seq1);
					}
				}
				catch (Throwable t) {
					Bravazo.log("", t);
					diff = seq0.compareTo(seq1);
				}
			}
			else
				diff = seq0.compareTo(seq1);
			if (mReverse) {
				if (diff < 0)
					return 1;
				if (diff > 0)
					return -1;
				return 0;
			}
			return diff;
		}
	}

	/**
	 * Orders by a string property with folders first. With NASort enabled and remote config
	 * natural_sort set, it compares naturally. Otherwise, when leading numbers are on, names with
	 * up-to-three-digit leading numbers come before others, numbers compare numerically, and ties
	 * fall back to case-insensitive text and then sequence. If either value is missing, the order
	 * falls back to sequence.
	 */
	public static class StringComparator implements Comparator<SnapImage> {
		private String mProperty;
		private boolean mReverse;
		private boolean mLeadingNumbers = false;
		private boolean mNASort = true;

		public StringComparator(String property, boolean reverse, boolean leadingNumbers) {
			mProperty = property;
			mReverse = reverse;
			mLeadingNumbers = leadingNumbers;
		}
		/**
		 * naSort false forces the leading-number or plain text comparison even when remote config
		 * natural_sort is set. sortImages uses it as its retry path.
		 */
		public StringComparator(String property, boolean reverse, boolean leadingNumbers, boolean naSort) {
			this(property, reverse, leadingNumbers);
			mNASort = naSort;
		}

		public int compare(SnapImage arg0, SnapImage arg1) {
			String type0 = (String)arg0.get("type");
			String type1 = (String)arg1.get("type");
			if (type0 != null && type1 != null) {
				if (type0.equals("folder") && !type1.equals("folder"))
					return -1;
				if (!type0.equals("folder") && type1.equals("folder"))
					return 1;
			}
			String value0 = (String)arg0.get(mProperty);
			String value1 = (String)arg1.get(mProperty);
			Integer seq0 = (Integer)arg0.get("sequence");
			Integer seq1 = (Integer)arg1.get("sequence");
			int diff = 0;
			if (value0 != null && value1 != null) {
				if (mNASort && RemoteConfig.bool("natural_sort")) {
					diff = new NASort(false).compare(value0, value1);
				}
				else {
					long l0 = -1;
					long l1 = -1;
					if (mLeadingNumbers)
						l0 = extractLeadingNumber(value0);
					if (mLeadingNumbers)
						l1 = extractLeadingNumber(value1);
					// For example, "2 b" against "10 a" compares 2 with 10, so "2 b" comes first,
					// and "7 x" comes before "Apple" because only it has a leading number.
					if (l0 != -1 && l1 != -1) {
						diff = Long.compare(l0, l1);
						if (diff == 0) {
							diff = value0.compareToIgnoreCase(value1);
							if (diff == 0 && seq0 != null && seq1 != null) {
								diff = seq0.compareTo(seq1);
							}
						}
					} else if (l0 != -1)
						diff = -1;
					else if (l1 != -1)
						diff = 1;
					else {
						diff = value0.compareToIgnoreCase(value1);
						if (diff == 0 && seq0 != null && seq1 != null) {
							diff = seq0.compareTo(seq1);
						}
					}
				}
			}
			else
				diff = seq0.compareTo(seq1);
			// Reversing maps the result to exactly 1, -1 or 0 instead of negating it. Folder
			// precedence was decided above and is not reversed.
			if (mReverse) {
				if (diff < 0)
					return 1;
				if (diff > 0)
					return -1;
				return 0;
			}
			return diff;
		}
	}

	/**
	 * Connection, album id and refresh key captured together at one moment, so the checks and
	 * lookups of one request all refer to the same server and folder.
	 */
	private static class DLNAAlbumRefreshTarget {
		private final DLNAConnection m_connection;
		private final String m_albumId;
		private final String m_refreshKey;

		private DLNAAlbumRefreshTarget(DLNAConnection connection, String albumId, String refreshKey) {
			m_connection = connection;
			m_albumId = albumId;
			m_refreshKey = refreshKey;
		}
	}

	/**
	 * Immutable copy of one album's refresh state taken under the lock. Timestamps are 0 when no
	 * state existed.
	 */
	private static class DLNAAlbumRecoverySnapshot {
		private final SnapImage m_image;
		private final DLNAAlbumRefreshFlight m_refresh;
		private final boolean m_loadedOnline;
		private final long m_refreshAttemptedAt;
		private final long m_refreshSucceededAt;

		private DLNAAlbumRecoverySnapshot(SnapImage image, DLNAAlbumRefreshFlight refresh,
										  boolean loadedOnline, long refreshAttemptedAt, long refreshSucceededAt) {
			m_image = image;
			m_refresh = refresh;
			m_loadedOnline = loadedOnline;
			m_refreshAttemptedAt = refreshAttemptedAt;
			m_refreshSucceededAt = refreshSucceededAt;
		}
	}
	/**
	 * Mutable per-album record, guarded by m_dlnaRefreshStateLock. m_images and m_imagesByDLNAId
	 * hold the last unmodifiable snapshot. m_loadedOnline marks an online load. Equal
	 * m_refreshAttemptedAt and m_refreshSucceededAt values mean the last attempt succeeded, and
	 * both are elapsedRealtime values.
	 */
	private static class DLNAAlbumRefreshState {
		private List<SnapImage> m_images;
		private Map<String, SnapImage> m_imagesByDLNAId;
		private boolean m_loadedOnline;
		private long m_generation;
		private long m_refreshAttemptedAt;
		private long m_refreshSucceededAt;
	}
	/**
	 * What a finished flight hands back: the unmodifiable snapshot and the generation it was
	 * stored under.
	 */
	private static class DLNAAlbumRefreshResult {
		private final List<SnapImage> m_images;
		private final long m_generation;

		private DLNAAlbumRefreshResult(List<SnapImage> images, long generation) {
			m_images = images;
			m_generation = generation;
		}
	}
	/**
	 * Called on the main thread with the unmodifiable snapshot list and its generation.
	 */
	public interface DLNAAlbumRefreshListener {
		void onDLNAAlbumRefreshed(String connectionId, String albumId, long generation, List<SnapImage> images);
	}
	/**
	 * One refresh of one folder. The context is narrowed to the application context when
	 * available, and the album map is copied. The two publication flags are read and written only
	 * under m_dlnaRefreshStateLock.
	 */
	private static class DLNAAlbumRefreshFlight {
		private final Bravazo m_owner;
		private final Context m_context;
		private final SnapAlbum m_album;
		private final DLNAConnection m_connection;
		private final String m_albumId;
		private final String m_refreshKey;
		/**
		 * Set at creation, or later by a caller that joins and wants listeners told. It is read
		 * once in finishDLNAAlbumRefresh.
		 */
		private boolean m_publishOnSuccess;
		/**
		 * Set when publication is scheduled, so the result is announced at most once.
		 */
		private boolean m_publicationScheduled;
		private final DLNAAlbumRefreshFuture m_refresh;

		private DLNAAlbumRefreshFlight(Bravazo owner, Context context, SnapAlbum album,
									   DLNAConnection connection, String albumId, String refreshKey,
									   boolean publishOnSuccess) {
			m_owner = owner;
			Context applicationContext = context.getApplicationContext();
			m_context = applicationContext != null ? applicationContext : context;
			m_album = copyDLNAAlbum(album);
			m_connection = connection;
			m_albumId = albumId;
			m_refreshKey = refreshKey;
			m_publishOnSuccess = publishOnSuccess;
			// The callable refers back to this flight, so the executor thread runs
			// performDLNAAlbumRefresh with this flight's captured connection and album.
			m_refresh = new DLNAAlbumRefreshFuture(this, () -> owner.performDLNAAlbumRefresh(this));
		}

		private boolean matches(String refreshKey) {
			return m_refreshKey.equals(refreshKey);
		}
	}

	/**
	 * FutureTask whose done() hook cleans up after the flight.
	 */
	private static class DLNAAlbumRefreshFuture extends FutureTask<DLNAAlbumRefreshResult> {
		private final DLNAAlbumRefreshFlight m_flight;

		private DLNAAlbumRefreshFuture(DLNAAlbumRefreshFlight flight,
									   Callable<DLNAAlbumRefreshResult> callable) {
			super(callable);
			m_flight = flight;
		}

		/**
		 * Completes the future with the rejection, which also fires done() on the caller's thread.
		 */
		private void reject(RejectedExecutionException e) {
			setException(e);
		}

		/**
		 * done() runs for normal completion, for failure and for rejection, so
		 * finishDLNAAlbumRefresh always clears the current-flight slot.
		 */
		@Override
		protected void done() {
			m_flight.m_owner.finishDLNAAlbumRefresh(m_flight);
		}
	}
}
