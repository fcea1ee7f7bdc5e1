package com.bravazo.gfolio;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import androidx.core.app.ActivityCompat;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.LoadLocalAlbums;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SMBFile;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.WhatsNew;
import com.bravazo.sharedlibrary.weather.SnapWeatherOperations;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

@SuppressWarnings("deprecation")
public class SelectAlbumActivity extends CastActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
	private LocalTabHelper mLocalTabHelper;
	private String m_startingFolder = null;
	int m_columnWidth = -1;

	public void configView() {
		SDKHelper.enableOverflowMenu(this);
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		Display display = wm.getDefaultDisplay();
		display.getMetrics(dm);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		GridView gv = (GridView)findViewById(R.id.grid);
		gv.setVisibility(View.VISIBLE);
		if (!LocalTabHelper.isList(getBaseContext())) {
			int xspacing = 2;
			// Columns are sized so that n columns plus the n-1 gaps of 2 px fill the width, which
			// gives (width - 2*(n-1))/n. The calibrate margin is taken off both sides. For
			// example, a phone in portrait at 1080 px with no calibration gives (1080-2)/2 = 539,
			// and 1080/539 = 2 columns.
			int width = dm.widthPixels - preferences.getInt("calibrate", 0)*2;
			int cols;
			if (SDKHelper.isTV(this)) {
				int square = (width-8)/5;
				if (Constants.WINDOWS) {
					square  = (width-6)/4;
					if (dm.widthPixels > dm.heightPixels)
						square  = (width-10)/6;
				}
				// The column count is recomputed from the square size rather than taken from the
				// divisor. Integer division makes it match the intended count.
				cols = width/square;
				gv.setHorizontalSpacing(xspacing);
				gv.setVerticalSpacing(xspacing);
				gv.setColumnWidth(square);
				m_columnWidth = square;
				gv.setNumColumns(cols);
				gv.setStretchMode(GridView.NO_STRETCH);
			} else {
				int square = 320;
				if (SDKHelper.isTablet(this)) {
					if (dm.widthPixels > dm.heightPixels) {
						if (Build.VERSION.SDK_INT >= 24 && isInMultiWindowMode()) {
							square = (width-4)/3;
						} else {
							// This checks whether more than 7 columns of 320 px (with 6 gaps)
							// would fit. If so, 6 columns are used, otherwise 5. At 2560 px,
							// 2548/320 = 7, so 5 columns of (2560-8)/5 = 510 px.
							int colsTest = (width-12)/320;
							if (colsTest > 7) {
								square = (width-10)/6;
							} else {
								square = (width-8)/5;
							}
						}
					} else {
						if (Build.VERSION.SDK_INT >= 24 && isInMultiWindowMode()) {
							square = (width-2)/2;
						} else {
							// In portrait the same test is applied for 4 columns. At 1600 px,
							// 1594/320 = 4, which is not more than 4, so 3 columns of (1600-4)/3 =
							// 532 px.
							int colsTest = (width-6)/320;
							if (colsTest > 4) {
								square = (width-6)/4;
							} else {
								square = (width-4)/3;
							}
						}
					}
				} else {
					if (dm.widthPixels > dm.heightPixels) {
						if (Build.VERSION.SDK_INT >= 24 && isInMultiWindowMode()) {
							square = (width-2)/2;
						} else {
							square = (width-6)/4;
						}
					} else {
						square = (width-2)/2;
					}
				}
				cols = width/square;
				gv.setHorizontalSpacing(xspacing);
				gv.setVerticalSpacing(xspacing);
				gv.setColumnWidth(square);
				m_columnWidth = square;
				gv.setNumColumns(cols);
				gv.setStretchMode(GridView.NO_STRETCH);
			}
		} else {
			// List mode is a one-column grid stretched to full width. The column width stays at
			// its last value, or -1 if it was never set.
			gv.setNumColumns(1);
			gv.setVerticalSpacing(2);
			gv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		}
		if (Build.VERSION.SDK_INT >= 24 && isInMultiWindowMode()) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					onAttachedToWindow();
				}
			}, 100);
		}
		// The helper may still be null here. In that case no floating padding is applied.
		if (mLocalTabHelper != null)
			mLocalTabHelper.applyFloatingContentPadding(gv);
	}
	
	/**
	 * List and grid modes share the R.id.grid view, so this always returns the same view that
	 * configView configures.
	 */
	public AbsListView getListView() {
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		Display display = wm.getDefaultDisplay();
		display.getMetrics(dm);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		AbsListView gv = (AbsListView)findViewById(R.id.grid); 

		return gv;
	}

	/**
	 * Current grid column width in pixels.
	 */
	public int getColumnWidth() {
		return m_columnWidth;
	}

	/**
	 * Rotation and window resizes change the width, so the columns are recomputed here.
	 */
	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		configView();
	}

	public ListAdapter getListAdapter() {
		AbsListView listView = (AbsListView)getListView();
		ListAdapter adapter = (ListAdapter)listView.getAdapter();
		return adapter;
	}

	public void setListAdapter(ListAdapter adapter) {
		AbsListView listView = (AbsListView)getListView();
		listView.setAdapter(adapter);
		// On TV the grid takes focus once it has content.
		if (SDKHelper.isTV(this))
			getListView().requestFocus();
	}
	
	public void startNewAccount() {
		startNewAccount(false);
	}
	
	public void startNewAccount(boolean add) {
		startNewAccount(add, false, false);
	}
	
	/**
	 * TV always uses TVLoginActivity, even when googleAuth is requested. With add, the login
	 * returns a result under request code 201. Otherwise this activity finishes and the login
	 * replaces it.
	 */
	public void startNewAccount(boolean add, boolean showLogin, boolean googleAuth) {
		Intent intent = new Intent();
		if (add)
			intent.putExtra("add", true);
		if (googleAuth && !SDKHelper.isTV(this)) {
			intent.setClass(this, AltLoginActivity.class);
			intent.putExtra("google_auth", true);
			if (add)
				startActivityForResult(intent, 201);
			else {
				startActivity(intent);
				finish();
			}
		} else {
			if (showLogin || SDKHelper.isTV(this)) {
				intent.setClass(this, TVLoginActivity.class);
				startActivityForResult(intent, 201);
			} else {
				intent.setClass(this, AltLoginActivity.class);
				if (add)
					startActivityForResult(intent, 201);
				else {
					startActivity(intent);
					finish();
				}
			}
		}
	}
	
	public void displayIntroDialog() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		SharedPreferences.Editor editor = preferences.edit();
		// This is written on every call, not only on first run.
		editor.putBoolean("allowHidden", true);
		editor.apply();
			
		// The "introDialog" key is absent on first run. That run writes every migration flag
		// checked in the else branch as true, so a fresh install never runs those migrations. Any
		// new migration flag must be set here too.
		if (preferences.getBoolean("introDialog", true)) {
			editor = preferences.edit();
			editor.putBoolean("introDialog", false);
			editor.putBoolean("swipe", true);
			editor.putBoolean("honorHidden",false);
			editor.putBoolean("honorHiddenPhotos", false);
			editor.putBoolean("honorHiddenPhotos", false);
			editor.putBoolean("2.2", false);
			editor.putBoolean("wifi", true);
			editor.putBoolean("showThumbnailHint", true);
			editor.putBoolean("showImageHint", true);
			editor.putBoolean("showOverlayHint", true);
			editor.putBoolean("nookStart", true);
			editor.putBoolean("nookStart2", true);
			editor.putBoolean("usegfolio", true);
			editor.putBoolean("allFolders", true);
			editor.putBoolean("allowScrollMultiple", false);
			editor.putBoolean("newMounts", true);
			editor.putBoolean("newTransitions", true);
			editor.putBoolean("instantuploadWIFI", true);
			editor.putString("slideshowInterval", "10");
			editor.putBoolean("slideshowVideos", true);
			editor.putBoolean("pauseVideos", false);
			editor.putBoolean("muteVideos", false);
			editor.putInt("overlay", 0);
			editor.putBoolean("exploreShared", true);
			editor.putBoolean("targetSDK23", true);
			editor.putBoolean("allowHidden", true);
			editor.putBoolean("initAutoUpload", true);
			if (!RemoteConfig.bool("iap_free"))
				editor.putBoolean("showedKenBurns", true);
			// The stored version is never below 904, the same floor passed to WhatsNew.show for
			// existing installs.
			editor.putInt("whatsnew", Math.max(904, Constants.WHATS_NEW_VERSION));
			editor.putBoolean("migrated2021", true);
			editor.putBoolean("migrated2021July", true);
			editor.putString("theme_photos", "20");
			editor.putString("theme", "0");
			if (SDKHelper.isTV(this)) {
				editor.putString("theme", "20");
			}
			editor.putBoolean("synchronize", false);
			editor.putString("swipeAnimation", SDKHelper.isTV(this) ? "normalfade" : "normal");
			editor.putString("slideshowAnimation", "normalfade");
			editor.putBoolean("slideshowOverscan", false);
			editor.putBoolean("slideshowClock", false);
			Locale locale = Locale.getDefault();
			// Units are written only for a US locale. Other locales keep whatever default the
			// units setting has.
			if (locale != null && locale.getCountry() != null && Locale.getDefault().getCountry().equals("US")) {
				boolean english = SDKHelper.isEnglish();
				editor.putString("units",english ? "imperial" : "metric");
			}
			if (Build.VERSION.SDK_INT >= 25) {
				editor.putString("slideBackground", "blur");
				editor.putString("slideshowBackground", "blur");
			} else {
				editor.putString("slideBackground", "black");
				editor.putString("slideshowBackground", "black");
			}
			editor.putBoolean("new_overscan_settings", true);
			editor.putBoolean("new_animation_settings", true);
			editor.putBoolean("newAutoUpdate", true);
			editor.putBoolean("migratedStartingLocation", true);
			editor.putBoolean("videoSurfaceView", !SDKHelper.isTV(this));
			editor.putBoolean("slideshowAutoRefresh", true);
			editor.putString("cropToFill", "never");
			editor.putBoolean("resetTVReview", true);
			if (RemoteConfig.bool("iap_free")) {
				editor.putLong("trialdays", RemoteConfig.number("trial_days"));
			}
			editor.putBoolean("record_trial_actions", true);
			editor.putBoolean("hide_search_filter", true);
			editor.putBoolean("slideshowDate", false);
			editor.putBoolean("weatherCurrent", false);
			editor.putBoolean("exo_cache", true);
			editor.putBoolean("videoUsePhotoBackground", true);
			editor.putBoolean("showFilter", false);
			editor.putBoolean("hide_starting_setting", true);
			editor.putBoolean("enable_local_photos", true);
			editor.putBoolean("legacyDaydream", false);
	        editor.putBoolean(LoadLocalAlbums.PREF_SHOW_ALL_LOCAL_STORAGE, true);
	        editor.putLong("app_first_login", System.currentTimeMillis());
			editor.putBoolean("new_nfolio_ids", true);
			editor.putBoolean("new_nfolio_ids2", true);
			editor.putBoolean("init_network_sort", true);
			editor.putInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.TYPE_NETWORK), 0);
			editor.putInt(LocalTabHelper.sortThumbnailsVariable(this, LocalTabHelper.TYPE_NETWORK), 4);
			editor.putBoolean("init_dlna_sort", true);
			editor.putInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.TYPE_DLNA), 12);
			editor.putInt(LocalTabHelper.sortThumbnailsVariable(this, LocalTabHelper.TYPE_DLNA), 12);
			editor.putBoolean("dlna_minimal_folders", true);
			editor.putBoolean("can_show_yearly", true);
			editor.putBoolean("duck_music", true);
			editor.putString("overlayMargin", "16");
			editor.putBoolean("exif_timestamps", true);
			if (SharedConstants.DEFAULT_SORT_BY_NAME) {
				editor.putInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.TYPE_SERVICE), 0);
				editor.putInt(LocalTabHelper.sortThumbnailsVariable(this, LocalTabHelper.TYPE_SERVICE), 4);
			}
			editor.putInt(LocalTabHelper.sortThumbnailsVariable(this, LocalTabHelper.TYPE_LOCAL), 1);
			SDKHelper.commit(editor);
			SnapWeatherOperations.loadDefaultLocation(this);
			SDKHelper.setSessionString(this, "startingLocation", "root");
			m_startingFolder = "root";
			Analytics.logEvent("first_init");
			// Non-Chromebook TVs go to calibration first. Everything else gets the start wizard.
			if (SDKHelper.isTV(this) && !SDKHelper.isChromebook(this))
				CalibrateActivity.startActivity(this);
			else
				showStartWizard();
		} else {
			if (!preferences.getBoolean("init_network_sort", false)) {
				editor = preferences.edit();
				editor.putInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.TYPE_NETWORK), 0);
				editor.putInt(LocalTabHelper.sortThumbnailsVariable(this, LocalTabHelper.TYPE_NETWORK), 4);
				editor.apply();
			}
			if (!preferences.getBoolean("init_dlna_sort", false)) {
				editor = preferences.edit();
				editor.putInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.TYPE_DLNA), 12);
				editor.putInt(LocalTabHelper.sortThumbnailsVariable(this, LocalTabHelper.TYPE_DLNA), 12);
				editor.apply();
			}

			if (!preferences.getBoolean("exo_cache", false)) {
				editor = preferences.edit();
				editor.putBoolean("exo_cache", true);
				editor.apply();
			}
			if (!preferences.getBoolean("resetTVReview", false)) {
				editor = preferences.edit();
				editor.putBoolean("resetTVReview", true);
				editor.remove("lastReviewTime");
				editor.apply();
			}
			if (!preferences.getBoolean("migratedStartingLocation", false)) {
				// Only a non-root legacy location is copied into the session. A "/" value is
				// turned into "root" just below.
				if (!preferences.getString("startingLocation", "/").equals("/")) {
					SDKHelper.setSessionString(this, "startingLocation", preferences.getString("startingLocation", "root"));
					SDKHelper.setSessionString(this, "startingLocationLabel", preferences.getString("startingLocationLabel", "root"));
				}
				editor = preferences.edit();
				editor.putBoolean("migratedStartingLocation", true);
				editor.apply();
			}
			// This runs on every launch, so a session left at "/" is always replaced with "root".
			if ("/".equals(SDKHelper.getSessionString(this, "startingLocation", "/"))) {
				SDKHelper.setSessionString(this, "startingLocation", "root");
				m_startingFolder = "root";
			}
			
			// The old overscan boolean becomes cropToFill "size" and is removed, so this runs
			// once.
			if (preferences.getBoolean("overscan", false)) {
				editor = preferences.edit();
				editor.putString("cropToFill", "size");
				editor.remove("overscan");
				editor.apply();
			}
			if (preferences.getBoolean("videoRotation", false)) {
				editor = preferences.edit();
				editor.putBoolean("videoSurfaceView", false);
				editor.apply();
			}
			// The flag is set only when both settings already match. Otherwise it stays false and
			// this check runs again on every launch.
			if (!preferences.getBoolean("new_overscan_settings", false)) {
				if (preferences.getString("slideshowBackground", "black").equals(preferences.getString("slideBackground", "black")) && 
						preferences.getBoolean("slideshowOverscan", false) == preferences.getBoolean("overscan", false)) {
					editor = preferences.edit();
					editor.putBoolean("new_overscan_settings", true);
					editor.apply();
				}
			}
			// As above, the flag stays unset, and the check repeats, while a custom swipe
			// animation is in use.
			if (!preferences.getBoolean("new_animation_settings", false)) {
				if (preferences.getString("swipeAnimation", "normal").equals("normal") || preferences.getString("swipeAnimation", "normal").equals("normalfade")) {
					editor = preferences.edit();
					editor.putBoolean("new_animation_settings", true);
					editor.apply();
				}
			}
			if (!preferences.getBoolean("newAutoUpdate", false)) {
				editor = preferences.edit();
				editor.putBoolean("slideshowAutoRefresh", true);
				editor.putBoolean("newAutoUpdate", true);
				editor.apply();
			}
			// This is a one-time conversion of per-item "<id>.sort" keys. For example, "abc.sort"
			// becomes "sortThumbnailsabc". Zero sorts are not copied, but their old keys are still
			// removed. Editor changes don't reach the map being iterated until apply.
			if (!preferences.getBoolean("migrated2021", false)) {
				editor = preferences.edit();
				editor.putBoolean("migrated2021", true);
				editor.putString("theme_photos", "20");
				editor.putString("theme", "20");
				try {
					Map<String, ?> map = preferences.getAll();
					Set<String> keys = map.keySet();
					for (String key : keys) {
						if (key.endsWith(".sort")) {
							String id = key.substring(0, key.lastIndexOf(".sort"));
							// A value that is not an Integer, or a missing or non-Boolean
							// ".sort.reverse" entry, throws here. The catch below ends the loop,
							// and the edits made so far are still applied at the end of this
							// block.
							int sort = (Integer)map.get(key);
							boolean reverse = (Boolean)map.get(id+".sort.reverse");
							if (sort > 0) {
								editor.putInt("sortThumbnails"+id, sort);
								if (sort == 1 || sort == 2) {
									editor.putBoolean("reverseSortThumbnails", !reverse);
								} else if (sort == 4 || sort == 5) {
									editor.putBoolean("reverseSortThumbnails", !reverse);
								}
							}
							Bravazo.log("Dev - migrating sort in " + key + " for " + id);
							editor.remove(key);
							editor.remove(id+".sort.reverse");
						}
					}
				} catch (Throwable t) {
					Bravazo.log("", t);
				}
				try {
					// The value is a comma list, so "a,b" writes synca and syncb as false.
					// StringTokenizer drops empty tokens, as in "a,,b".
					String sync = preferences.getString("syncAlbums", "");
					if (sync.length() > 0) {
						StringTokenizer tokens = new StringTokenizer(sync, ",");
						while (tokens.hasMoreTokens()) {
							String id = tokens.nextToken();
							editor.putBoolean("sync"+id, false);
							Bravazo.log("Dev - migrating sync to false for " + id);
						}
					}
					editor.remove("syncAlbums");
				} catch (Throwable t) {
					Bravazo.log("", t);
				}
				editor.apply();
			}
			if (!preferences.getBoolean("migrated2021July", false)) {
				editor = preferences.edit();
				boolean english = SDKHelper.isEnglish();
				editor.putString("units",english ? "imperial" : "metric");
				editor.putBoolean("migrated2021July", true);
				if (preferences.getBoolean("slideshowAlbumTitle", false))
					editor.putBoolean("slideshowCaptions", false);
				editor.apply();
				if (preferences.getString("weatherLocation", null) == null)
					SnapWeatherOperations.loadDefaultLocation(this);
			}
			WhatsNew.show(this, 904, Constants.WHATS_NEW_VERSION);
		}
		// This runs on both paths, so a fresh install finishes its first call with usecount 1.
		int count = preferences.getInt("usecount", 0);
		count++;
		editor = preferences.edit();
		editor.putInt("usecount", count);
		SDKHelper.commit(editor);
		// These flags only ever switch the SMBFile ID modes on, never off. Fresh installs get
		// both.
		if (preferences.getBoolean("new_nfolio_ids", false))
			SMBFile.setNEW_IDS(true);
		if (preferences.getBoolean("new_nfolio_ids2", false))
			SMBFile.setNEW_IDS2(true);

	}


}
