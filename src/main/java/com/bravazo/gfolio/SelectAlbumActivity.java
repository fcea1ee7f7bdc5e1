/*
 * Shows the albums of the active photo source tab (service account, local storage, network share
 * or DLNA device) in a grid or list. It also routes taps, menus, hardware keys and bottom sheets
 * to the album, gallery, slideshow, login and settings screens. onCreate builds the views and
 * listeners, then postCreate either launches the connect wizard when no account is restored or
 * calls populateList. populateList starts GetAlbumsAsyncTask together with a delayed loading
 * dialog that stopProgress tears down. Sort order, layout mode, starting location and hidden flags
 * live in the default shared preferences or session strings, so each change is written there first
 * and the list is reloaded afterwards. When a child screen returns, onActivityResult compares the
 * stored starting location with m_startingFolder to decide whether a full reload is needed, and
 * buildSlideshowForTab assembles slideshow albums per tab, filtered by any saved selection.
 */
package com.bravazo.gfolio;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.gfolio.tasks.GetAlbumsAsyncTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.LocalTabHelper;
import java.util.Timer;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import androidx.appcompat.widget.Toolbar;
import com.afollestad.materialdialogs.DialogAction;
import com.bravazo.gfolio.adapters.AlbumListAdapter;
import com.bravazo.gfolio.tasks.DLNAThumbGetImageAsyncTask;
import com.bravazo.gfolio.tasks.DeleteAccountAsyncTask;
import com.bravazo.gfolio.tasks.GetAlbumImageAsyncTask;
import com.bravazo.gfolio.tasks.GetImageAsyncTask;
import com.bravazo.gfolio.tasks.SMBGetImageAsyncTask;
import com.bravazo.sharedlibrary.DLNAConnection;
import com.bravazo.sharedlibrary.DLNADiscoverConnections;
import com.bravazo.sharedlibrary.LoadLocalAlbums;
import com.bravazo.sharedlibrary.LoadLocalPhotos;
import com.bravazo.sharedlibrary.LoadSMBPhotos;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.ReviewUtils;
import com.bravazo.sharedlibrary.SMBConnection;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.WizardActivity;
import com.bravazo.sharedlibrary.tasks.DLNAThumbBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.GalleryBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.SMBThumbBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.ThumbBaseAsyncTask;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bravazo.gfolio.operations.SnapAlbumOperations;
import com.bravazo.gfolio.storage.AccountFile;
import com.bravazo.sharedlibrary.CrashlyticUtils;
import com.bravazo.sharedlibrary.IAP;
import java.io.FileOutputStream;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.GridView;
import android.widget.ListAdapter;
import com.bravazo.sharedlibrary.SMBFile;
import com.bravazo.sharedlibrary.WhatsNew;
import com.bravazo.sharedlibrary.weather.SnapWeatherOperations;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import android.content.res.Resources;
import android.view.ViewTreeObserver;
import com.bravazo.gfolio.tasks.PrefetchSlideshowTask;
import com.bravazo.sharedlibrary.IAPActivity;
import java.text.DateFormat;
import java.util.Date;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import android.app.ActivityOptions;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.BaseAdapter;
import com.bravazo.gfolio.tasks.PlayVideoTask;
import com.bravazo.gfolio.tasks.PreloadVideoTask;
import com.bravazo.sharedlibrary.Logger;
import com.bravazo.sharedlibrary.RefreshUtils;
import com.bravazo.sharedlibrary.VideoUtils;
import java.io.File;
import java.io.FileNotFoundException;
import com.bravazo.gfolio.tasks.SendLogsAsyncTask;
import android.content.pm.PackageManager;
import androidx.core.content.ContextCompat;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.tasks.SaveAlbumAsyncTask;
import com.bravazo.gfolio.tasks.StartSlideshowTask;
import java.util.HashMap;

/**
 * Album list screen for the active tab. The sort field and its direction are stored per tab in the
 * default shared preferences, under keys built by LocalTabHelper.
 * This screen lists the albums of the active photo source. Its toolbar opens a bottom sheet for
 * switching accounts, storage, shares or devices.
 * Album list screen for the active tab. It also drives the onboarding wizard, the trial banner and
 * the trial reminders.
 * Handles the album list screen. m_startingFolder holds the starting location the list was last
 * populated for, so a changed location is noticed on return from a child screen.
 * Album list screen. All menu paths, hardware keys and the overflow bottom sheet go through
 * handleOptionSelected, so one id always means one action.
 */
@SuppressWarnings("deprecation")
public class SelectAlbumActivity extends CastActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
	/**
	 * Exists only while the enable_local_photos preference is on: supportLocalPhotos creates it
	 * when the setting turns on and removes it when it turns off. The handlers in this class check
	 * it for null in most places before use.
	 */
	private LocalTabHelper mLocalTabHelper;
	/**
	 * Assigned in onCreate only after the main layout inflates. onResume treats null as setup
	 * having stopped early and then only calls the superclass.
	 */
	private SwipeRefreshLayout mSwipeLayout;
	/**
	 * Restored from the account file in onCreate. While it is null, postCreate launches the
	 * connect wizard and populateList logs an error and returns without loading anything.
	 */
	private Account m_account = null;
	/**
	 * Data-access object for m_account. populateList, login results and account switches set it,
	 * and a 9999 result clears it. onOptionsItemSelected sends the user to login while it or its
	 * account is null.
	 */
	private Bravazo m_bravazo = null;
	/**
	 * The loading dialog this screen owns. setProgress stores a caller's dialog here, and
	 * stopProgress dismisses whatever is stored and sets it back to null.
	 */
	private MaterialDialog m_progressDialog = null;
	/**
	 * Adapter position of the item last long-pressed. onCreateContextMenu records it, and the
	 * context item, save and permission handlers read it after the menu closes.
	 */
	private int m_position = 0;
	/**
	 * Read from the categories preference in onCreate; in this class it appears only in log lines.
	 */
	private boolean m_categories = false;
	/**
	 * Set, together with m_albums, when the launch intent carries an album array. getAlbums
	 * returns m_albums only in that case.
	 */
	private boolean m_albumLaunch = false;
	/**
	 * Preset albums from the intent after sorting. startSlideshow falls back to this array when
	 * the grid's adapter is not an AlbumListAdapter.
	 */
	private SnapImage[] m_albums = null;
	private boolean m_nagged = false;
	/**
	 * Filter box above the list. Each edit passes its full text to AlbumListAdapter.filter, and
	 * onRetainCustomNonConfigurationInstance returns its text.
	 */
	private EditText m_searchField = null;
	/**
	 * Album passed in the contactAlbum extra. getContactAlbum exposes it to other code.
	 */
	private SnapAlbum m_contactAlbum = null;
	/**
	 * Holds 'root' or a location id. For the service tab it comes from the startingLocation
	 * session string, and for the other tabs from LocalTabHelper.getLocalStartingLocation.
	 */
	private String m_startingFolder = null;
    /**
     * Sort field last drawn by fillSortHeader, -1 until then. The scroll index labels pass it to
     * getStringForSort so they match the visible order.
     */
    int mCurrentSort = -1;
	/**
	 * Built once in onCreate and shared by the toolbar navigation icon, the account toolbar view
	 * from supportLocalPhotos and the overflow sheet's accounts item. All of them therefore open
	 * the same account sheet.
	 */
	private View.OnClickListener mAccountsListener = null;
    /**
     * Grid cell width in pixels, set by configView in grid mode. It keeps its last grid value,
     * initially -1, after a switch to list mode.
     */
    int m_columnWidth = -1;
	/**
	 * Read by the start wizard handler. When true, limitIsLoaded reports -1 whatever the adapter
	 * holds.
	 */
	public boolean foundNothing = false;
	/**
	 * Ids of the root albums titled Photos and Pictures, filled by findStartingFolders. The
	 * wizard's pick handlers store them as the starting location, and a null id clears that
	 * location.
	 */
	public String foundPhotos = null;
	public String foundPictures = null;
	/**
	 * Guards mProgressTimer between the runnable posted by the timer thread and stopProgress. A
	 * dialog is therefore never created after stopProgress has cancelled and cleared the timer.
	 */
	private Object mProgressLock = new Object();
	/**
	 * Schedules populateList's loading dialog. stopProgress cancels it and sets it to null, and
	 * the posted runnable checks for that before showing anything.
	 */
	Timer mProgressTimer = new Timer();
	/**
	 * Wall-clock time of the last onResume in milliseconds. On TV, onBackPressed jumps to the top
	 * only when the remote-configured interval has passed since then.
	 */
	long mLastResume = 0L;
	/**
	 * True from the end of onCreate until the first onResume reads and clears it, so that resume
	 * does not run postCreate a second time while onCreate's own postCreate path is pending.
	 */
	boolean mCreatedSetup = false;
	/**
	 * Set when the service add-account path starts a login, and cleared when the ACTIVITY_LOGIN
	 * result arrives.
	 */
	boolean mAdding = false;

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();
	}

	/**
	 * Static, and uses the activity only for its base context. It reads the theme preference and
	 * sets the app-wide night mode through AppCompatDelegate.
	 */
	public static void assignTheme(Activity activity) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
		String theme = preferences.getString("theme", "0");
		// Users past the intro dialog who have not been migrated yet get the dark theme
		if (preferences.getBoolean("introDialog", true) == false && preferences.getBoolean("migrated2021", false) == false)
			theme = "20";
		// '0' follows the system and '10' forces light. Every other value, including the '20'
		// forced above and the '20' that displayIntroDialog stores on TV, falls through to
		// MODE_NIGHT_YES.
		if (theme.equals("0"))
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
		else if (theme.equals("10"))
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
		else
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
	}

	/**
	 * Only defers to the superclass. configView calls it again 100 ms after relayout when the
	 * activity is in multi-window mode.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

    /**
     * Called by the sort sheet items with a field code. Picking the stored field again flips its
     * direction; picking another field stores it unreversed. Example: stored 0 unreversed, tap
     * name (0): reverse becomes true; tap date created (6): 6 is stored with reverse false.
     */
    public void sortSelected(BottomSheetDialog dialog, BottomSheetItem view, int sortField) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		int sortCurrent = preferences.getInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.activeTab(this)), SnapAlbum.defaultSort(this));
        // True only when the chosen field is already stored, which is the only case in which the
        // stored reverse flag is read and inverted.
        boolean change = sortCurrent == sortField;
        boolean reverse = false;
        if (change)
            reverse = !preferences.getBoolean(LocalTabHelper.reverseSortAlbumsVariable(this, LocalTabHelper.activeTab(this)), false);

        // Both keys are built from the active tab, so each tab keeps its own field and direction.
        SharedPreferences.Editor ed = preferences.edit();
		ed.putInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.activeTab(this)), sortField);
		ed.putBoolean(LocalTabHelper.reverseSortAlbumsVariable(this, LocalTabHelper.activeTab(this)), reverse);
        ed.apply();
		// apply updates the in-memory preferences at once, so fillSortHeader already reads the new
		// values even though the disk write happens later.
		fillSortHeader();
		// Reloads the active tab with immediate false directly, bypassing populateList, so no
		// loading timer is scheduled for a sort change.
		new GetAlbumsAsyncTask(this, false, LocalTabHelper.activeTab(this)).execute();
    }

    /**
     * Puts an arrow on a sort sheet item only when it is the stored field; the others get image 0,
     * which clears any icon. The arrow direction uses the same reverseIndicator rule as
     * fillSortHeader, so the sheet and header always agree.
     */
    public void applySortIndicator(BottomSheetItem sortItem, int sortType) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		int sortField = preferences.getInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.activeTab(this)), SnapAlbum.defaultSort(this));
        if (sortField == sortType) {
            boolean reverse = preferences.getBoolean(LocalTabHelper.reverseSortAlbumsVariable(this, LocalTabHelper.activeTab(this)), false);
            if (reverse)
                sortItem.setImageResource(reverseIndicator(sortType) ? R.drawable.ic_arrowdown : R.drawable.ic_arrowup);
            else
                sortItem.setImageResource(reverseIndicator(sortType) ? R.drawable.ic_arrowup : R.drawable.ic_arrowdown);
        } else {
            sortItem.setImageResource(0);
        }
    }
	/**
	 * Draws the sort label and direction arrow above the list and records the field in
	 * mCurrentSort. The scroll listener and showFastScrollPosition also call it to restore the
	 * header after showing an index label in that space.
	 */
	public void fillSortHeader() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		int sortField = preferences.getInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.activeTab(this)), SnapAlbum.defaultSort(this));
		ImageView sortButton = findViewById(R.id.sort_direction);
		TextView sortText = findViewById(R.id.sort_title);
        sortText.setTypeface(null, Typeface.NORMAL);
		// Only 0, 6 and 12 have their own labels. Every other stored value, including 2 from the
		// date-modified item, shows the date-updated label.
		switch (sortField) {
            case 0:
                sortText.setText(R.string.name);
                break;
            case 6:
                sortText.setText(R.string.date_created);
                break;
            case 12:
                sortText.setText(com.bravazo.sharedlibrary.R.string.sort_default);
                break;
            default:
                sortText.setText(R.string.date_updated);
                break;
		}
        mCurrentSort = sortField;
        boolean reverse = preferences.getBoolean(LocalTabHelper.reverseSortAlbumsVariable(this, LocalTabHelper.activeTab(this)), false);
        // With reverseIndicator true (fields 0 and 12), unreversed shows the up arrow and reversed
        // shows down; other fields are the opposite. Example: field 6 unreversed shows
        // ic_arrowdown.
        if (reverse)
            sortButton.setImageResource(reverseIndicator(sortField) ? R.drawable.ic_arrowdown : R.drawable.ic_arrowup);
        else
            sortButton.setImageResource(reverseIndicator(sortField) ? R.drawable.ic_arrowup : R.drawable.ic_arrowdown);
    }

	/**
	 * Wires the sort button to a bottom sheet of sort choices and the layout button to a grid/list
	 * toggle, then sets the layout icon and sort header from preferences. The overflow sheet
	 * reaches both actions with callOnClick on these buttons, so this must run in onCreate before
	 * that sheet is used.
	 */
	public void initHeader() {
        findViewById(R.id.sort_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent("sort_button");
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				final BottomSheetDialog dialog = new BottomSheetDialog(SelectAlbumActivity.this, R.style.BottomSheetDialog);
				final View bottomLayout = getLayoutInflater().inflate(R.layout.account_sort_bottomsheet, null);
				// On TV the sheet is padded on all sides by the stored calibrate overscan value
				// plus 2 pixels, and its nested layout gets 8dp side padding, the same as the
				// other sheets here.
				if (SDKHelper.isTV(SelectAlbumActivity.this)) {
					int padding = preferences.getInt("calibrate", 0) + 2;
					bottomLayout.setPadding(padding, padding, padding, padding);
					View v = bottomLayout.findViewById(R.id.nested_layout);
					if (v != null)
						bottomLayout.findViewById(R.id.nested_layout).setPadding(SDKHelper.scaleToDPI(SelectAlbumActivity.this, 8), 0, SDKHelper.scaleToDPI(SelectAlbumActivity.this, 8), 0);
				}
				bottomLayout.findViewById(R.id.bottom_sheet_header).setVisibility(View.VISIBLE);
				((TextView) bottomLayout.findViewById(R.id.bottom_sheet_header_title)).setText(R.string.menu_sort);
				((ImageView) bottomLayout.findViewById(R.id.bottom_sheet_header_icon)).setImageResource(R.drawable.ic_sort);
				// Each item passes its field code to sortSelected and closes the sheet. The codes
				// 12, 0, 6 and 2 must match those that fillSortHeader and reverseIndicator
				// recognise.
				bottomLayout.findViewById(R.id.sort_default).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						sortSelected(dialog, (BottomSheetItem)view, 12);
						dialog.dismiss();
					}
				});
				// The default sort (12) is offered only on DLNA tabs, which displayIntroDialog
				// seeds with 12 as their album sort.
				if (LocalTabHelper.isDLNAPhotos(SelectAlbumActivity.this)) {
					bottomLayout.findViewById(R.id.sort_default).setVisibility(View.VISIBLE);
					applySortIndicator((BottomSheetItem)bottomLayout.findViewById(R.id.sort_default), 12);
				} else {
					bottomLayout.findViewById(R.id.sort_default).setVisibility(View.GONE);
				}
				bottomLayout.findViewById(R.id.sort_name).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						sortSelected(dialog, (BottomSheetItem)view, 0);
						dialog.dismiss();
					}
				});
				applySortIndicator((BottomSheetItem)bottomLayout.findViewById(R.id.sort_name), 0);

				bottomLayout.findViewById(R.id.sort_datecreated).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						sortSelected(dialog, (BottomSheetItem)view, 6);
						dialog.dismiss();
					}
				});
				applySortIndicator((BottomSheetItem)bottomLayout.findViewById(R.id.sort_datecreated), 6);
				// Date created is hidden on local and DLNA tabs, and date modified on DLNA tabs,
				// so a DLNA tab offers only default and name.
				if (LocalTabHelper.isLocalPhotos(SelectAlbumActivity.this)) {
					bottomLayout.findViewById(R.id.sort_datecreated).setVisibility(View.GONE);
				}
				if (LocalTabHelper.isDLNAPhotos(SelectAlbumActivity.this)) {
					bottomLayout.findViewById(R.id.sort_datecreated).setVisibility(View.GONE);
				}
				bottomLayout.findViewById(R.id.sort_datemodified).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						sortSelected(dialog, (BottomSheetItem)view, 2);
						dialog.dismiss();
					}
				});
				applySortIndicator((BottomSheetItem)bottomLayout.findViewById(R.id.sort_datemodified), 2);
				if (LocalTabHelper.isDLNAPhotos(SelectAlbumActivity.this)) {
					bottomLayout.findViewById(R.id.sort_datemodified).setVisibility(View.GONE);
				}
				dialog.setContentView(bottomLayout);
				// The sheet opens fully expanded. The name item, which is never hidden, takes
				// focus when shown so remote-control navigation starts on a visible item.
				dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialogInterface) {
						bottomLayout.findViewById(R.id.sort_name).requestFocus();
					}
				});

				dialog.show();
            }
        });

        // A tap inverts the stored list flag and reruns configView. The icon then shows the other
        // mode: the thumbnails icon while the list is shown, the lists icon while the grid is
        // shown.
        ImageButton layoutButton = (ImageButton) findViewById(R.id.layout_button);
		layoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Analytics.logEvent("layout_button");
				PreferenceManager.getDefaultSharedPreferences(getBaseContext());

				boolean isList = LocalTabHelper.isList(getBaseContext());
				LocalTabHelper.setList(getBaseContext(), !isList);

				configView();
				if (!isList)
					layoutButton.setImageResource(R.drawable.ic_thumbnails);
				else
					layoutButton.setImageResource(R.drawable.ic_lists);
			}
		});


		PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The initial icon follows the same rule as the click handler, so it is correct before the
		// first tap.
		if (LocalTabHelper.isList(getBaseContext()))
			layoutButton.setImageResource(R.drawable.ic_thumbnails);
		else
			layoutButton.setImageResource(R.drawable.ic_lists);

		fillSortHeader();
	}

  /**
   * Sets up the screen, toolbar, account sheet, search bar and list listeners, then chooses
   * between a remote startup message, a one-time sideload warning and an immediate call to
   * postCreate. Several paths return early and leave the screen only partly set up, which onResume
   * detects through mSwipeLayout.
   */
  @Override
  public void onCreate(Bundle savedState) {
    super.onCreate(savedState);
    Analytics.initMixpanel(SelectAlbumActivity.this);
    // The debug flags follow the enableDebug preference from the start of setup. They are checked
    // again whenever a 202 child screen returns.
    checkLogging(this);

    if (!SharedConstants.isTV(this)) {
      /*
       * Finish if launched from the launcher while this task is already running.
       */
      Intent intent = getIntent();
      String action = intent.getAction();
      // Both launcher categories are checked, so phone and TV launcher entries behave alike.
      // Returning right after finish skips the rest of setup and leaves mSwipeLayout null.
      if (!isTaskRoot() && Intent.ACTION_MAIN.equals(action) && (intent.hasCategory(Intent.CATEGORY_LAUNCHER) || intent.hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER))) {
        finish();
        return;
      }
    }

    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

    /*
     * Query the thread limits of the image tasks; failures are ignored.
     */
    try {
      ThumbBaseAsyncTask.getMaxThreads();
      SMBThumbBaseAsyncTask.getMaxThreads();
      DLNAThumbBaseAsyncTask.getMaxThreads();
      DLNAThumbGetImageAsyncTask.getMaxThreads();
      GetAlbumImageAsyncTask.getMaxThreads();
      GetImageAsyncTask.getMaxThreads();
      SMBGetImageAsyncTask.getMaxThreads();
      GalleryBaseAsyncTask.getMaxThreads();
    } catch (Throwable ignore) {
    }

    // The contactAlbum extra is optional. When it is present and has a username, that name is
    // passed to setTitle.
    m_contactAlbum = (SnapAlbum) getIntent().getSerializableExtra("contactAlbum");
    if (m_contactAlbum != null) {
      String userName = (String) m_contactAlbum.get("username");
      if (userName != null)
        setTitle(userName);
    }

    SDKHelper.setPrivateWindow(this);

    // If the main layout cannot be inflated, an empty layout and an explanation dialog are shown,
    // and dismissing that dialog finishes the activity. The return leaves mSwipeLayout null, so
    // onResume does nothing beyond the superclass.
    try {
      setContentView(R.layout.main);
    } catch (Exception eex) {
      Bravazo.log("", eex);
      setContentView(R.layout.empty);
      MaterialDialog dialog = new MaterialDialog.Builder(SelectAlbumActivity.this).title(R.string.app_name)
              .content("Unable to find necessary resources within the app package.\n\nIf this app was side loaded, the APK file likely lacks the correct packaged resources for this device.")
              .positiveText(R.string.dialog_ok)
              .dismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                  finish();
                }
              })
              .autoDismiss(true)
              .build();
      dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
      dialog.show();
      return;
    }

    final Toolbar toolbar = findViewById(R.id.actionbar);
    setSupportActionBar(toolbar);

    // Constants.NFOLIO selects which of the two app titles goes on both the activity and the
    // toolbar.
    if (Constants.NFOLIO) {
      setTitle("nFolio");
      toolbar.setTitle("nFolio");
    } else {
      setTitle("gFolio");
      toolbar.setTitle("gFolio");
    }
    toolbar.setTitleTextAppearance(this, R.style.TitleTextAppearance);
    if (preferences.getBoolean("enable_local_photos", false) || (!SDKHelper.isTV(this) && !SDKHelper.isTablet(this))) {
      toolbar.setTitleMarginStart(0);
      toolbar.setContentInsetStartWithNavigation(0);
      toolbar.setContentInsetsAbsolute(0, 0);
    }
    toolbar.setNavigationIcon(R.drawable.ic_person_settings);
    // Builds the account bottom sheet for the active tab. Its header names the current account,
    // storage volume, share or device, and a list allows switching when more than one exists. The
    // actions cover add, edit, logout or disconnect, starting location, slideshow folders and
    // settings, each shown or hidden by tab and by whether a connection is active.
    mAccountsListener = new View.OnClickListener() {
      public void onClick(View view) {
        Analytics.logEvent("action_accounts");
        // The static ADDING flag is reset each time the sheet opens. Only the service add path
        // sets it true, right before startNewAccount.
        AccountsActivity.ADDING = false;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        final BottomSheetDialog sheet = new BottomSheetDialog(SelectAlbumActivity.this, R.style.BottomSheetDialog);
        View resourceLayout = getLayoutInflater().inflate(R.layout.account_settings_bottomsheet, null);
        if (SDKHelper.isTV(SelectAlbumActivity.this)) {
          int padding = 2 + preferences.getInt("calibrate", 0);
          resourceLayout.setPadding(padding, padding, padding, padding);
          View layout = resourceLayout.findViewById(R.id.nested_layout);
          if (layout != null)
            layout.setPadding(SDKHelper.scaleToDPI(SelectAlbumActivity.this, 8), 0, SDKHelper.scaleToDPI(SelectAlbumActivity.this, 8), 0);
        }
        resourceLayout.findViewById(R.id.bottom_sheet_header).setVisibility(View.VISIBLE);
        ((TextView) resourceLayout.findViewById(R.id.bottom_sheet_header_title)).setText(R.string.settings_account);
        ImageView icon = resourceLayout.findViewById(R.id.bottom_sheet_header_icon);
        icon.setImageResource(R.drawable.ic_person_settings);
        SMBConnection activeNetworkShare = null;
        DLNAConnection activeDLNADevice = null;
        // Tab-specific header text and icons apply only with local photos enabled; otherwise the
        // header keeps the settings_account title and the person-settings icon.
        if (preferences.getBoolean("enable_local_photos", false)) {
          if (LocalTabHelper.isServicePhotos(SelectAlbumActivity.this)) {
            String currentUser = preferences.getString("currentUser", null);
            // Fallback order for the title: currentUser, then baseUser, then the default account
            // string.
            String userName = currentUser != null ? currentUser : preferences.getString("baseUser", getResources().getString(com.bravazo.sharedlibrary.R.string.account_default));
            ((TextView) resourceLayout.findViewById(R.id.bottom_sheet_header_title)).setText(userName);
            icon.setImageResource(R.drawable.ic_person);
          } else if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
            icon.setImageResource(R.drawable.ic_network);
            activeNetworkShare = PhotoUtils.activeNetwork(SelectAlbumActivity.this);
            if (activeNetworkShare == null)
              ((TextView) resourceLayout.findViewById(R.id.bottom_sheet_header_title)).setText(R.string.no_network_share);
            else
              ((TextView) resourceLayout.findViewById(R.id.bottom_sheet_header_title)).setText(activeNetworkShare.getShare());
          } else if (LocalTabHelper.isDLNAPhotos(SelectAlbumActivity.this)) {
            icon.setImageResource(R.drawable.ic_network);
            activeDLNADevice = DLNADiscoverConnections.activeConnection(SelectAlbumActivity.this);
            if (activeDLNADevice == null)
              ((TextView) resourceLayout.findViewById(R.id.bottom_sheet_header_title)).setText(R.string.no_dlna_device);
            else
              ((TextView) resourceLayout.findViewById(R.id.bottom_sheet_header_title)).setText(activeDLNADevice.getTitle());
          } else {
            String storage = LoadLocalAlbums.activeStorage(SelectAlbumActivity.this);
            if (storage == null) {
              if (SharedConstants.isTV(SelectAlbumActivity.this))
                ((TextView) resourceLayout.findViewById(R.id.bottom_sheet_header_title)).setText(com.bravazo.sharedlibrary.R.string.tab_this_device_long);
              else
                ((TextView) resourceLayout.findViewById(R.id.bottom_sheet_header_title)).setText(R.string.tab_this_device);
            } else
              ((TextView) resourceLayout.findViewById(R.id.bottom_sheet_header_title)).setText(LoadLocalAlbums.labelForStorageVolume(SelectAlbumActivity.this, storage));
            icon.setImageResource(R.drawable.ic_local_storage);
          }
        }
        // These copies are effectively final, so the listeners below capture the share and device
        // found when the sheet was built, not those active at click time.
        final SMBConnection finalActiveNetworkShare = activeNetworkShare;
        final DLNAConnection finalActiveDLNAConnection = activeDLNADevice;
        resourceLayout.findViewById(R.id.action_addaccount).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Adding needs a connection. Offline, the sheet closes and a network or service
            // offline message is shown by tab, and nothing else runs.
            if (!SDKHelper.isConnected(SelectAlbumActivity.this)) {
              sheet.dismiss();
              if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this) || LocalTabHelper.isDLNAPhotos(SelectAlbumActivity.this)) {
                Constants.showOKDialog(SelectAlbumActivity.this, R.string.offline_title, R.string.offline_network_message);
              } else {
                Constants.showOKDialog(SelectAlbumActivity.this, R.string.offline_title, R.string.offline_service_message);
              }
              return;
            }
            if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
              sheet.dismiss();
              // The wizard reports back through the static WizardActivity.sHandler. Only an SMB
              // result switches to the network tab.
              WizardActivity.sHandler = new WizardActivity.Handler() {
                @Override
                public void connect(WizardActivity.METHOD type) {
                  if (type == WizardActivity.METHOD.SMB)
                    mLocalTabHelper.selectTab(LocalTabHelper.TYPE_NETWORK);
                }
              };
              Intent intent = new Intent(SelectAlbumActivity.this, WizardActivity.class);
              intent.putExtra(WizardActivity.SMB, true);
              startActivity(intent);

            } else if (LocalTabHelper.isDLNAPhotos(SelectAlbumActivity.this)) {
              DLNADiscoverConnections.startAddConnectionWizard(SelectAlbumActivity.this, mLocalTabHelper);
              sheet.dismiss();
            } else {
              mAdding = true;
              Analytics.logEvent("action_add_account");
              String currentUser = preferences.getString("currentUser", null);
              boolean autoUpload = preferences.getBoolean("autoupload", false);
              // A default-account user with auto upload on sees a notice first, and the login
              // starts only from its OK button; otherwise it starts at once. Both paths call
              // startNewAccount(true), so the result comes back under ACTIVITY_LOGIN and this
              // screen stays open.
              if ((currentUser == null) && autoUpload) {
                MaterialDialog dialog = new MaterialDialog.Builder(SelectAlbumActivity.this).content(R.string.default_auto_uploads)
                        .positiveText(R.string.dialog_ok).positiveFocus(true).onPositive(new MaterialDialog.SingleButtonCallback() {
                          @Override
                          public void onClick(MaterialDialog dialog, DialogAction which) {
                            AccountsActivity.ADDING = true;
                            startNewAccount(true);
                          }
                        })
                        .build();
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                dialog.show();
              } else {
                AccountsActivity.ADDING = true;
                startNewAccount(true);
              }
              sheet.dismiss();
            }
          }
        });
        // Local tabs have nothing to add, so the item is hidden. Network and DLNA tabs relabel it,
        // and service tabs keep the layout's text.
        if (LocalTabHelper.isLocalPhotos(SelectAlbumActivity.this))
          resourceLayout.findViewById(R.id.action_addaccount).setVisibility(View.GONE);
        else if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this))
          ((BottomSheetItem) resourceLayout.findViewById(R.id.action_addaccount)).setText(getResources().getString(com.bravazo.sharedlibrary.R.string.network_share_add));
        else if (LocalTabHelper.isDLNAPhotos(SelectAlbumActivity.this))
          ((BottomSheetItem) resourceLayout.findViewById(R.id.action_addaccount)).setText(getResources().getString(com.bravazo.sharedlibrary.R.string.dlna_add));
        resourceLayout.findViewById(R.id.action_editaccount).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (!SDKHelper.isConnected(SelectAlbumActivity.this)) {
              sheet.dismiss();
              if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this))
                Constants.showOKDialog(SelectAlbumActivity.this, R.string.offline_title, R.string.offline_network_message);
              else
                Constants.showOKDialog(SelectAlbumActivity.this, R.string.offline_title, R.string.offline_service_message);
              return;
            }
            if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
              // On network tabs, edit reruns the share setup with the share captured above. On any
              // other tab the click only closes the sheet, but the item is visible only on network
              // tabs.
              SMBConnection.addNetwork(SelectAlbumActivity.this, mLocalTabHelper, finalActiveNetworkShare);
              sheet.dismiss();
            } else {
              sheet.dismiss();
            }
          }
        });
        if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this))
          ((BottomSheetItem) resourceLayout.findViewById(R.id.action_editaccount)).setVisibility(View.VISIBLE);
        else
          ((BottomSheetItem) resourceLayout.findViewById(R.id.action_editaccount)).setVisibility(View.GONE);

        // The tree toggle is hidden when no volume is active or all storage is selected. Otherwise
        // a click stores an override flag and the inverted tree flag under keys ending in the
        // URI-encoded volume, then reloads the local tab immediately.
        final String activeStorage = LoadLocalAlbums.activeStorage(SelectAlbumActivity.this);
        if (LocalTabHelper.isLocalPhotos(SelectAlbumActivity.this)) {
          if ((activeStorage == null) || LoadLocalAlbums.isAllLocalStorage(activeStorage))
            resourceLayout.findViewById(R.id.action_showtree).setVisibility(View.GONE);
          else {
            // useTree is read once when the sheet is built. The switch forwards its change to the
            // row's click, so both write the inverse of that value and close the sheet.
            final boolean useTree = LoadLocalAlbums.useTree(SelectAlbumActivity.this, activeStorage);
            resourceLayout.findViewById(R.id.action_showtree).setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                Analytics.logEvent("action_showtree");
                SharedPreferences.Editor edit = preferences.edit();
                edit.putBoolean("use_tree_override" + Uri.encode(activeStorage), true);
                edit.putBoolean("use_tree_" + Uri.encode(activeStorage), !useTree);
                edit.apply();
                populateList(true, LocalTabHelper.TYPE_LOCAL);
                sheet.dismiss();
              }
            });
            ((BottomSheetItem) resourceLayout.findViewById(R.id.action_showtree)).setSwitchListener(new CompoundButton.OnCheckedChangeListener() {
              @Override
              public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                resourceLayout.findViewById(R.id.action_showtree).callOnClick();
              }
            }, useTree);
            resourceLayout.findViewById(R.id.action_showtree).setVisibility(View.VISIBLE);
          }
          LinearLayout accounts = resourceLayout.findViewById(R.id.accounts);
          List<String> volumes = LoadLocalAlbums.sStorageVolumes;
          // A volume list appears only with more than one volume; with one or none, the account
          // section is hidden and a separator is shown in its place. When
          // PREF_SHOW_ALL_LOCAL_STORAGE is set, an all-storage entry comes first.
          if (volumes.size() > 1) {
            if (preferences.getBoolean(LoadLocalAlbums.PREF_SHOW_ALL_LOCAL_STORAGE, false)) {
              BottomSheetItem item = new BottomSheetItem(SelectAlbumActivity.this);
              item.setText(LoadLocalAlbums.labelForStorageVolume(SelectAlbumActivity.this, LoadLocalAlbums.ALL_LOCAL_STORAGE));
              if (LoadLocalAlbums.isAllLocalStorage(activeStorage))
                item.setImageResource(R.drawable.ic_check);
              else
                item.setImageResource(0);
              item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  sheet.dismiss();
                  String title = getResources().getString(R.string.app_name);
                  String message = getResources().getString(R.string.loading);
                  // Shows a loading dialog, stores the volume, relabels the toolbar text T17,
                  // resets m_startingFolder and reloads. populateList first calls stopProgress,
                  // which dismisses this dialog, and then with immediate true schedules its own
                  // loading dialog at 0 ms.
                  setProgress(MyProgressDialog.show(SelectAlbumActivity.this, title, message, true, false));
                  LoadLocalAlbums.setActiveStorage(SelectAlbumActivity.this, LoadLocalAlbums.ALL_LOCAL_STORAGE);
                  TextView textView = findViewById(R.id.T17);
                  textView.setText(LoadLocalAlbums.labelForStorageVolume(SelectAlbumActivity.this, LoadLocalAlbums.ALL_LOCAL_STORAGE));
                  textView.requestLayout();
                  m_startingFolder = LocalTabHelper.getLocalStartingLocation(SelectAlbumActivity.this, "root");
                  populateList(true, LocalTabHelper.TYPE_LOCAL);
                }
              });
              accounts.addView(item);
            }
            for (String volume : volumes) {
              BottomSheetItem item = new BottomSheetItem(SelectAlbumActivity.this);
              item.setText(LoadLocalAlbums.labelForStorageVolume(SelectAlbumActivity.this, volume));
              // The active volume gets a check mark, and image 0 clears the icon on every other
              // entry.
              if (volume.equals(activeStorage))
                item.setImageResource(R.drawable.ic_check);
              else
                item.setImageResource(0);
              item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  sheet.dismiss();
                  String title = getResources().getString(R.string.app_name);
                  String message = getResources().getString(R.string.loading);
                  setProgress(MyProgressDialog.show(SelectAlbumActivity.this, title, message, true, false));
                  LoadLocalAlbums.setActiveStorage(SelectAlbumActivity.this, volume);
                  TextView textView = findViewById(R.id.T17);
                  textView.setText(LoadLocalAlbums.labelForStorageVolume(SelectAlbumActivity.this, volume));
                  textView.requestLayout();
                  m_startingFolder = LocalTabHelper.getLocalStartingLocation(SelectAlbumActivity.this, "root");
                  populateList(true, LocalTabHelper.TYPE_LOCAL);
                }
              });
              accounts.addView(item);
            }
          } else {
            resourceLayout.findViewById(R.id.account_section).setVisibility(View.GONE);
            resourceLayout.findViewById(R.id.action_noaccounts_seperator).setVisibility(View.VISIBLE);
          }
        } else if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
          LinearLayout accounts = resourceLayout.findViewById(R.id.accounts);
          // Share switching follows the volume pattern but calls populateList() without arguments.
          // That also runs displayIntroDialog, and the load uses immediate false, so its dialog
          // waits one second.
          List<SMBConnection> shares = LoadSMBPhotos.loadSMBConnections(SelectAlbumActivity.this);
          if (shares.size() > 1) {
            for (SMBConnection connection : shares) {
              BottomSheetItem item = new BottomSheetItem(SelectAlbumActivity.this);
              item.setText(connection.toDisplayName());
              if (connection.equals(activeNetworkShare))
                item.setImageResource(R.drawable.ic_check);
              else
                item.setImageResource(0);
              item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  sheet.dismiss();
                  String title = getResources().getString(R.string.app_name);
                  String message = getResources().getString(R.string.loading);
                  setProgress(MyProgressDialog.show(SelectAlbumActivity.this, title, message, true, false));
                  LoadSMBPhotos.makeActiveConnection(SelectAlbumActivity.this, connection);
                  TextView textView = findViewById(R.id.T17);
                  textView.setText(connection.getShare());
                  textView.requestLayout();
                  m_startingFolder = LocalTabHelper.getLocalStartingLocation(SelectAlbumActivity.this, "root");
                  populateList();
                }
              });
              accounts.addView(item);
            }
          } else {
            resourceLayout.findViewById(R.id.account_section).setVisibility(View.GONE);
            resourceLayout.findViewById(R.id.action_noaccounts_seperator).setVisibility(View.VISIBLE);
          }
        } else if (LocalTabHelper.isDLNAPhotos(SelectAlbumActivity.this)) {
          LinearLayout accounts = resourceLayout.findViewById(R.id.accounts);
          // Device switching mirrors the share list: a check on the active device and, on click, a
          // loading dialog, a new active connection, a relabelled T17 and a reset starting folder
          // before the reload.
          List<DLNAConnection> devices = DLNADiscoverConnections.loadDLNAConnections(SelectAlbumActivity.this);
          if (devices.size() > 1) {
            for (DLNAConnection connection : devices) {
              BottomSheetItem item = new BottomSheetItem(SelectAlbumActivity.this);
              item.setText(connection.toString());
              if (connection.equals(activeDLNADevice))
                item.setImageResource(R.drawable.ic_check);
              else
                item.setImageResource(0);
              item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  sheet.dismiss();
                  String title = getResources().getString(R.string.app_name);
                  String message = getResources().getString(R.string.loading);
                  setProgress(MyProgressDialog.show(SelectAlbumActivity.this, title, message, true, false));
                  DLNADiscoverConnections.makeActiveConnection(SelectAlbumActivity.this, connection);
                  TextView textView = findViewById(R.id.T17);
                  textView.setText(connection.getTitle());
                  textView.requestLayout();
                  m_startingFolder = LocalTabHelper.getLocalStartingLocation(SelectAlbumActivity.this, "root");
                  populateList();
                }
              });
              accounts.addView(item);
            }
          } else {
            resourceLayout.findViewById(R.id.account_section).setVisibility(View.GONE);
            resourceLayout.findViewById(R.id.action_noaccounts_seperator).setVisibility(View.VISIBLE);
          }
        } else if (LocalTabHelper.isServicePhotos(SelectAlbumActivity.this)) {
          // Builds the account list with 'Default' first, then the names from userAccounts.
          // StringTokenizer treats '<&&>' as a set of single-character delimiters, so 'a<&&>b'
          // yields 'a' and 'b'.
          List<String> accountsList = new ArrayList<String>();
          accountsList.add("Default");
          String userAccounts = preferences.getString("userAccounts", null);
          if (userAccounts != null) {
            StringTokenizer st = new StringTokenizer(userAccounts, "<&&>");
            while (st.hasMoreElements()) {
              accountsList.add(st.nextToken());
            }
          }
          String currentUser = preferences.getString("currentUser", null);
          LinearLayout accounts = resourceLayout.findViewById(R.id.accounts);
          if (accountsList.size() > 1) {
            for (final String user : accountsList) {
              String account = user;
              if (account == null)
                account = "Default";
              BottomSheetItem item = new BottomSheetItem(SelectAlbumActivity.this);
              item.setText(account);
              // The check mark goes to the entry equal to currentUser, or to 'Default' when no
              // currentUser is stored.
              if (user.equals(currentUser) || ((currentUser == null) && ((user == null) || user.equals("Default"))))
                item.setImageResource(R.drawable.ic_check);
              else
                item.setImageResource(0);
              item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  sheet.dismiss();
                  String title = getResources().getString(R.string.app_name);
                  String message = getResources().getString(R.string.loading);
                  setProgress(MyProgressDialog.show(SelectAlbumActivity.this, title, message, true, false));
                  // new Handler() binds to the main looper, so the switch runs after the sheet
                  // dismissal and loading dialog are processed. It starts SyncService with
                  // forceoff, stores the user, clears caches, rebuilds m_bravazo and relaunches
                  // this screen with CLEAR_TOP.
                  Handler handler = new Handler();
                  handler.post(new Runnable() {
                    public void run() {
                      try {
                        Intent syncIntent = new Intent();
                        syncIntent.setClass(SelectAlbumActivity.this, SyncService.class);
                        // Any failure to start the service is ignored, so the account switch still
                        // proceeds.
                        syncIntent.putExtra("forceoff", true);
                        startService(syncIntent);
                      } catch (Throwable ignore) {
                      }
                      SharedPreferences.Editor edit = preferences.edit();
                      // 'Default' is represented by the absence of currentUser, which is the same
                      // rule the check mark uses above.
                      if (!user.equals("Default"))
                        edit.putString("currentUser", user);
                      else
                        edit.remove("currentUser");
                      SDKHelper.commit(edit);
                      // clear session and memory caches of the previous account
                      SDKHelper.deleteSessionTime(SelectAlbumActivity.this);
                      Bravazo.clearMemoryCaches();
                      m_bravazo = Bravazo.getInstance(SelectAlbumActivity.this, Account.restore(SelectAlbumActivity.this));
                      Account.reloadDrive(SelectAlbumActivity.this);
                      // relaunch this screen for the selected account
                      Intent intent = new Intent(SelectAlbumActivity.this, SelectAlbumActivity.class);
                      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                      startActivity(intent);
                    }
                  });
                }
              });
              accounts.addView(item);
            }
          } else {
            resourceLayout.findViewById(R.id.account_section).setVisibility(View.GONE);
            resourceLayout.findViewById(R.id.action_noaccounts_seperator).setVisibility(View.VISIBLE);
          }
        } else {
          resourceLayout.findViewById(R.id.account_section).setVisibility(View.GONE);
          resourceLayout.findViewById(R.id.action_noaccounts_seperator).setVisibility(View.VISIBLE);
        }
        // The confirm prompt depends on the tab. Network and DLNA tabs name the share or device
        // being disconnected, and a warning replaces the plain logout question when local photos
        // are enabled, the account section is hidden and either local permission or a share
        // exists.
        View item = resourceLayout.findViewById(R.id.action_logout);
        item.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Analytics.logEvent("action_logout");
            String prompt = getResources().getString(com.bravazo.sharedlibrary.R.string.are_you_sure_logout);
            // The captured share is non-null on this path, because the logout item is hidden on
            // network tabs that have no active share.
            if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this))
              prompt = getResources().getString(com.bravazo.sharedlibrary.R.string.disconnect_are_you_sure, finalActiveNetworkShare.toString());
            else if (LocalTabHelper.isDLNAPhotos(SelectAlbumActivity.this) && (finalActiveDLNAConnection != null))
              prompt = getResources().getString(com.bravazo.sharedlibrary.R.string.disconnect_are_you_sure, finalActiveDLNAConnection.getTitle());
            else if (preferences.getBoolean("enable_local_photos", false) && (resourceLayout.findViewById(R.id.action_noaccounts_seperator).getVisibility() == View.VISIBLE)
                    && (LoadLocalPhotos.hasLocalPhotosPermission(SelectAlbumActivity.this) || (LoadSMBPhotos.activeConnection(SelectAlbumActivity.this) != null))) {
              prompt = getResources().getString(com.bravazo.sharedlibrary.R.string.online_logout_warning);
            }
            MaterialDialog dialog = new MaterialDialog.Builder(SelectAlbumActivity.this).content(prompt)
                    .positiveText(R.string.dialog_yes).positiveFocus(true).onPositive(new MaterialDialog.SingleButtonCallback() {
                      @Override
                      public void onClick(MaterialDialog dialog, DialogAction which) {
                        // A disconnect first empties the adapter so old albums vanish, then drops
                        // the active connection. If none remains, it shows the no-share or
                        // no-device text, loads and restarts the add wizard; otherwise it labels
                        // the remaining connection and reloads immediately.
                        if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
                          if (getListAdapter() instanceof AlbumListAdapter) {
                            ((AlbumListAdapter) getListAdapter()).setAlbums(new SnapImage[0]);
                            ((AlbumListAdapter) getListAdapter()).notifyDataSetChanged();
                          }
                          LoadSMBPhotos.disconnectActiveConnection(SelectAlbumActivity.this);
                          SMBConnection connection = LoadSMBPhotos.activeConnection(SelectAlbumActivity.this);
                          m_startingFolder = LocalTabHelper.getLocalStartingLocation(SelectAlbumActivity.this, "root");
                          if (connection == null) {
                            ((TextView) findViewById(R.id.T17)).setText(R.string.no_network_share);
                            ((TextView) findViewById(R.id.T17)).requestLayout();
                            populateList();
                            SMBConnection.addNetwork(SelectAlbumActivity.this, mLocalTabHelper, null);
                          } else {
                            ((TextView) findViewById(R.id.T17)).setText(connection.getShare());
                            ((TextView) findViewById(R.id.T17)).requestLayout();
                            populateList(true, LocalTabHelper.activeTab(SelectAlbumActivity.this));
                          }
                        } else if (LocalTabHelper.isDLNAPhotos(SelectAlbumActivity.this)) {
                          if (getListAdapter() instanceof AlbumListAdapter) {
                            ((AlbumListAdapter) getListAdapter()).setAlbums(new SnapImage[0]);
                            ((AlbumListAdapter) getListAdapter()).notifyDataSetChanged();
                          }
                          DLNADiscoverConnections.disconnectActiveConnection(SelectAlbumActivity.this);
                          DLNAConnection connection = DLNADiscoverConnections.activeConnection(SelectAlbumActivity.this);
                          m_startingFolder = LocalTabHelper.getLocalStartingLocation(SelectAlbumActivity.this, "root");
                          if (connection == null) {
                            ((TextView) findViewById(R.id.T17)).setText(R.string.no_dlna_device);
                            ((TextView) findViewById(R.id.T17)).requestLayout();
                            populateList();
                            DLNADiscoverConnections.startAddConnectionWizard(SelectAlbumActivity.this, mLocalTabHelper);
                          } else {
                            ((TextView) findViewById(R.id.T17)).setText(connection.getTitle());
                            ((TextView) findViewById(R.id.T17)).requestLayout();
                            populateList(true, LocalTabHelper.activeTab(SelectAlbumActivity.this));
                          }
                        } else {
                          // Service tabs log out by deleting the current account in
                          // DeleteAccountAsyncTask behind a deleting dialog. userName is null for
                          // the default account.
                          String title = getResources().getString(R.string.app_name);
                          String message = getResources().getString(R.string.deleting);
                          setProgress(MyProgressDialog.show(SelectAlbumActivity.this, title, message, true, false));
                          String userName = preferences.getString("currentUser", null);
                          new DeleteAccountAsyncTask(SelectAlbumActivity.this, userName).execute();
                        }
                      }
                    })
                    .negativeText(R.string.dialog_no).build();
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
            dialog.show();
            // The sheet closes as soon as the confirm dialog shows, and the dialog's callbacks use
            // only the activity and the captured connections.
            sheet.dismiss();
          }
        });
        // Logout is hidden on local tabs and when no share or device is active. On network and
        // DLNA tabs it is relabelled as a disconnect naming the share or device.
        if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
          if (finalActiveNetworkShare == null)
            ((BottomSheetItem) resourceLayout.findViewById(R.id.action_logout)).setVisibility(View.GONE);
          else
            ((BottomSheetItem) resourceLayout.findViewById(R.id.action_logout)).setText(
                    getResources().getString(com.bravazo.sharedlibrary.R.string.network_share_disconnect, finalActiveNetworkShare.getShare()));
        } else if (LocalTabHelper.isDLNAPhotos(SelectAlbumActivity.this)) {
          if (finalActiveDLNAConnection == null)
            ((BottomSheetItem) resourceLayout.findViewById(R.id.action_logout)).setVisibility(View.GONE);
          else
            ((BottomSheetItem) resourceLayout.findViewById(R.id.action_logout)).setText(
                    getResources().getString(com.bravazo.sharedlibrary.R.string.network_share_disconnect, finalActiveDLNAConnection.getTitle()));
        } else if (LocalTabHelper.isLocalPhotos(SelectAlbumActivity.this)) {
          ((BottomSheetItem) resourceLayout.findViewById(R.id.action_logout)).setVisibility(View.GONE);
        }
        // Opens AlbumSelector under request code 202. When it returns, onActivityResult compares
        // the stored starting location with m_startingFolder and reloads if they differ.
        resourceLayout.findViewById(R.id.action_changelocation).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Analytics.logEvent("action_changelocation");
            sheet.dismiss();
            Intent intent = new Intent();
            intent.setClass(SelectAlbumActivity.this, com.bravazo.gfolio.AlbumSelector.class);
            intent.putExtra("action", AlbumSelector.ACTION_SET_STARTING_FOLDER);
            startActivityForResult(intent, 202);
          }
        });
        // Hidden without an active share or when its server is 'testing', without a DLNA device,
        // and on local tabs lacking photo permission.
        if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
          if ((finalActiveNetworkShare == null) || finalActiveNetworkShare.getServer().equals("testing"))
            resourceLayout.findViewById(R.id.action_changelocation).setVisibility(View.GONE);
        } else if (LocalTabHelper.isDLNAPhotos(SelectAlbumActivity.this)) {
          if (finalActiveDLNAConnection == null)
            resourceLayout.findViewById(R.id.action_changelocation).setVisibility(View.GONE);
        } else if (LocalTabHelper.isLocalPhotos(SelectAlbumActivity.this) && !LoadLocalPhotos.hasLocalPhotosPermission(SelectAlbumActivity.this)) {
          resourceLayout.findViewById(R.id.action_changelocation).setVisibility(View.GONE);
        }
        resourceLayout.findViewById(R.id.action_selectfolders).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            sheet.dismiss();
            Intent intent = new Intent(SelectAlbumActivity.this, SlideshowAlbumsActivity.class);
            startActivity(intent);
          }
        });
        // Slideshow folder selection is hidden under the same conditions as change location,
        // except the 'testing' server case.
        if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
          if (finalActiveNetworkShare == null)
            resourceLayout.findViewById(R.id.action_selectfolders).setVisibility(View.GONE);
        } else if (LocalTabHelper.isDLNAPhotos(SelectAlbumActivity.this)) {
          if (finalActiveDLNAConnection == null)
            resourceLayout.findViewById(R.id.action_selectfolders).setVisibility(View.GONE);
        } else if (LocalTabHelper.isLocalPhotos(SelectAlbumActivity.this) && !LoadLocalPhotos.hasLocalPhotosPermission(SelectAlbumActivity.this)) {
          resourceLayout.findViewById(R.id.action_selectfolders).setVisibility(View.GONE);
        }
        resourceLayout.findViewById(R.id.action_settings).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Settings goes through handleOptionSelected, so it behaves like the menu item,
            // including the check that m_bravazo is set.
            handleOptionSelected(R.id.settings);
            sheet.dismiss();
          }
        });
        sheet.setContentView(resourceLayout);
        sheet.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        sheet.setOnShowListener(new DialogInterface.OnShowListener() {
          @Override
          public void onShow(DialogInterface dialog) {
            resourceLayout.findViewById(R.id.action_addaccount).requestFocus();
          }
        });
        sheet.show();
        ReviewUtils.accountSheet(SelectAlbumActivity.this, SDKHelper.isTV(SelectAlbumActivity.this), Constants.AMAZON_STORE);
      }
    };
    toolbar.setNavigationOnClickListener(mAccountsListener);
    mSwipeLayout = findViewById(R.id.swipeRefresh);
    // Pull-to-refresh reloads the active tab immediately. populateList starts with stopProgress,
    // which turns the swipe spinner off.
    mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        refresh();
      }
    });
    // The order matters: initHeader wires the buttons the overflow sheet clicks, configView needs
    // the grid, and supportLocalPhotos attaches mAccountsListener, which is already built, to its
    // toolbar view.
    addUploadButton();
    initHeader();
    configView();
    supportLocalPhotos();
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    SharedPreferences.Editor edit = preferences.edit();
    // lastUsed and hideAlbums=true are committed on every creation, so hidden albums are hidden
    // again each time this screen is created.
    edit.putLong("lastUsed", System.currentTimeMillis());
    edit.putBoolean("hideAlbums", true);
    SDKHelper.commit(edit);
    // Service tabs start from the session's startingLocation and other tabs from LocalTabHelper's
    // stored location. onActivityResult later compares against this value.
    m_startingFolder = SDKHelper.getSessionString(SelectAlbumActivity.this, "startingLocation", "/");
    if (!LocalTabHelper.isServicePhotos(this))
      m_startingFolder = LocalTabHelper.getLocalStartingLocation(SelectAlbumActivity.this, "root");

    m_account = Account.restore(this);
    m_categories = preferences.getBoolean("categories", false);

    AbsListView listView = this.getListView();
    listView.setOnItemClickListener(this);
    enableFastScroll(listView);
    // On TV, when remote config enables it, moving the selection or focus shows the selected
    // item's sort key as an index label through showFastScrollPosition.
    if (SDKHelper.isTV(SelectAlbumActivity.this) && RemoteConfig.bool("show_index_on_scroll")) {
      listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          showFastScrollPosition();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
      });
      listView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
          showFastScrollPosition();
        }
      });
    }
    registerForContextMenu(getListView());
    final Button searchButton = findViewById(R.id.searchButton);
    // Outside NFOLIO, a search opens ThumbnailActivity on a synthetic album whose id and path are
    // 'SEARCH' plus the URI-encoded query; for example 'beach day' gives 'SEARCHbeach%20day'. In
    // both builds onSearch then toggles the search bar.
    searchButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        if (!Constants.NFOLIO) {
          String query = m_searchField.getText().toString();
          SnapAlbum album = new SnapAlbum();
          album.put("search", true);
          album.put("id", "SEARCH" + Uri.encode(query));
          album.put("path", "SEARCH" + Uri.encode(query));
          Intent intent = new Intent();
          intent.setClass(SelectAlbumActivity.this, ThumbnailActivity.class);
          intent.putExtra("account", m_bravazo.getAccount());
          intent.putExtra("album", album);
          startActivityForResult(intent, 202);
        }
        onSearch();
      }
    });

    // Assigned after the search button's listener is created; the listener reads it only when
    // clicked, by which time it is set.
    m_searchField = findViewById(R.id.searchField);

    m_searchField.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        String text = s.toString();

        // Filtering is live: each edit refilters the adapter by the full current text, and an
        // empty string restores every album.
        if ((getListView() != null) && (getListAdapter() != null)) {
          ((AlbumListAdapter) getListAdapter()).filter(text);
        }
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
    });

    m_searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Blank or whitespace-only text never submits. On the search action the button is clicked,
        // and the box and filter are cleared, so the list is unfiltered when the search screen
        // returns.
        if (m_searchField.getText().toString().trim().equals("")) {
          return false;
        } else if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          searchButton.performClick();
          if (getListAdapter() != null) {
            m_searchField.setText("");
            ((AlbumListAdapter) getListAdapter()).filter("");
          }
          return true;
        }
        return false;
      }
    });
    final ImageButton clearButton = findViewById(R.id.clearsearch);
    clearButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        if (getListAdapter() != null) {
          m_searchField.setText("");
          ((AlbumListAdapter) getListAdapter()).filter("");
        }
      }
    });
    // Whenever focus enters or leaves the clear button, the soft keyboard is hidden.
    clearButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      public void onFocusChange(View v, boolean hasFocus) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null)
          imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
      }
    });
    if (!SDKHelper.isTV(this))
      clearButton.setBackgroundDrawable(null);

    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    // Set before the startup dialogs, so an onResume that runs while one of them is still open
    // does not start postCreate itself.
    mCreatedSetup = true;
    // postCreate runs once from here: after a remote startup message is dismissed, after the
    // sideload warning is dismissed, or directly.
    if (RemoteConfig.startupMessage() != null) {
      MaterialDialog dialog = new MaterialDialog.Builder(SelectAlbumActivity.this).title(R.string.app_name)
              .content(RemoteConfig.startupMessage())
              .positiveText(R.string.dialog_ok)
              .dismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                  postCreate(savedState);
                }
              })
              .autoDismiss(true)
              .build();
      dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
      dialog.show();
    } else if (!SharedConstants.DEBUG_BUILD && SharedConstants.SIDELOAD && (!preferences.getBoolean("sideload_warning", false))) {
      // The warning flag is stored before the dialog shows, so the warning appears at most once
      // per install.
      SharedPreferences.Editor edit1 = preferences.edit();
      edit1.putBoolean("sideload_warning", true);
      edit1.apply();
      MaterialDialog dialog = new MaterialDialog.Builder(SelectAlbumActivity.this).title(com.bravazo.sharedlibrary.R.string.warning)
              .content(com.bravazo.sharedlibrary.R.string.sideload_warning)
              .positiveText(R.string.dialog_ok)
              .dismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                  postCreate(savedState);
                }
              }).positiveFocus(true)
              .autoDismiss(true)
              .build();
      dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
      dialog.show();
    } else
      postCreate(savedState);
  }

    // post onCreate
    public void postCreate(Bundle savedInstanceState) {
        // With no account or a stored invalid_grant, counts a login attempt and launches the
        // connect wizard, whose handler maps the chosen method to a tab or login path. Otherwise
        // it loads the list, immediately when the intent has forceRefresh. Finally it may schedule
        // the auto-start slideshow.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        Intent intent = getIntent();
        if (m_account == null || prefs.getBoolean("invalid_grant", false)) {
            // invalid_grant also clears the googleAuth and istv session flags before the wizard
            // starts again.
            if (prefs.getBoolean("invalid_grant", false)) {
                SDKHelper.setSessionBoolean(this, "googleAuth", false);
                SDKHelper.setSessionBoolean(this, "istv", false);
            }
            int attempts = prefs.getInt("loginAttempts", 0) + 1;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("loginAttempts", attempts);
            SDKHelper.commit(editor);
            if (prefs.getBoolean("introDialog", true))
                Analytics.logEvent("login_prompt");
            // The wizard calls back through static handlers. onBack finishes this screen, so
            // backing out of the connect wizard leaves it.
            WizardActivity.Handler handler = new WizardActivity.Handler() {
                public void onBack() {
                    finish();
                }
                public void connect(WizardActivity.METHOD m) {
                    Analytics.logEvent("login_start");
                    // In NFOLIO builds, the local and SMB choices select their tab and restart
                    // through addAccountAndRestart, and other methods do nothing. Otherwise
                    // COMPUTER and GOOGLE open the login with showLogin, and any other method uses
                    // startNewAccount(), which on a phone opens AltLoginActivity and finishes this
                    // screen.
                    if (Constants.NFOLIO) {
                        if (m == WizardActivity.METHOD.LOCAL) {
                            mLocalTabHelper.selectTab(LocalTabHelper.TYPE_LOCAL);
                            addAccountAndRestart();
                        }
                        else if (m == WizardActivity.METHOD.SMB) {
                            mLocalTabHelper.selectTab(LocalTabHelper.TYPE_NETWORK);
                            addAccountAndRestart();
                        }
                    }
                    else
                        if (m == WizardActivity.METHOD.COMPUTER) {
                            Analytics.logEvent("login_start_computer");
                            // (false, true, false) takes the showLogin branch and opens
                            // TVLoginActivity for an ACTIVITY_LOGIN result on any device.
                            startNewAccount(false, true, false);
                        }
                        else if (m == WizardActivity.METHOD.GOOGLE) {
                            Analytics.logEvent("login_start_computer");
                            // (false, true, true) on a phone opens AltLoginActivity with
                            // google_auth and finishes this screen; on TV, googleAuth is skipped
                            // and TVLoginActivity opens for a result.
                            startNewAccount(false, true, true);
                        }
                        else
                            startNewAccount();
                }
                public int connectBackground() {
                    if (SharedConstants.isJapanese())
                        return R.drawable.wizard_background_ja;
                    return R.drawable.wizard_background;
                }
                public String connectDescription() {
                    if (Constants.NFOLIO) {
                        return getResources().getString(com.bravazo.sharedlibrary.R.string.nfolio_welcome_desc);
                    }
                    else if (prefs.getBoolean("invalid_grant", false))
                        return getResources().getString(com.bravazo.sharedlibrary.R.string.relogin);
                    else if (SharedConstants.isTV(SelectAlbumActivity.this))
                        return getResources().getString(com.bravazo.sharedlibrary.R.string.gfolio_welcome_tv_desc);
                    else
                        return getResources().getString(com.bravazo.sharedlibrary.R.string.gfolio_welcome_phone_desc);
                }
                // NFOLIO builds return false and show nothing. Other builds show a permission
                // notice over the wizard, call wizard.doConnect from its OK button, and return
                // true.
                public boolean showTip(com.bravazo.sharedlibrary.WizardActivity wizard) {
                    if (Constants.NFOLIO)
                        return false;
                    MaterialDialog m = new MaterialDialog.Builder(wizard).title(R.string.title_permission).content(com.bravazo.sharedlibrary.R.string.permission_check)
                            .positiveText(R.string.dialog_ok).positiveFocus(true)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    wizard.doConnect();
                                }
                            }).autoDismiss(true).build();
                    m.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                    m.show();
                    return true;
                }
            };
            // NFOLIO builds also install a DLNA handler: a discovered device is stored and made
            // active, its tab is selected, and the app restarts.
            if (Constants.NFOLIO) {
                WizardActivity.dlnaHandler = new WizardActivity.DLNAHandler() {
                    @Override
                    public void callback(DLNAConnection connection) {
                        DLNADiscoverConnections.addConnection(SelectAlbumActivity.this, connection);
                        DLNADiscoverConnections.makeActiveConnection(SelectAlbumActivity.this, connection);
                        mLocalTabHelper.selectTab(LocalTabHelper.TYPE_DLNA);
                        addAccountAndRestart();
                    }
                };
            }
            // The handlers are static, so they must be set before the wizard starts; a later
            // wizard launch replaces them.
            WizardActivity.sHandler = handler;
            Intent connectintent = new Intent(this, WizardActivity.class);
            connectintent.putExtra(WizardActivity.CONNECT, true);
            startActivity(connectintent);
        }
        else {
            if (intent != null && intent.getBooleanExtra("forceRefresh", false))
                populateList(true, LocalTabHelper.activeTab(this));
            else
                populateList();
        }
        // The auto-start slideshow waits one second. savedInstanceState is null on a fresh start
        // and also whenever postCreate is called from onResume or a login result, so those paths
        // can start it too.
        if (SDKHelper.isTV(this) || savedInstanceState == null)
            if (prefs.getBoolean("slideshowStart", false) && IAP.isEntitled(this)) {
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startSlideshow();
                    }
                }, 1000);
            }
    }

    /**
     * Does anything only in NFOLIO builds: it makes sure a crash-reporting user id exists,
     * registers it on a background thread, writes a placeholder account file when no account is
     * restored, then relaunches this screen with CLEAR_TOP and finishes.
     */
    public void addAccountAndRestart() {
        if (!Constants.NFOLIO)
            return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String id = prefs.getString("crashlyticsUserId", null);
        if (id == null) {
            // The id is generated once and committed, so later calls reuse the stored value.
            id = CrashlyticUtils.generateID(Constants.LOG_TAG);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("crashlyticsUserId", id);
            SDKHelper.commit(editor);
        }
        final String newid = id;
        // Registration runs off the main thread, and any failure is only logged, so the restart
        // never waits for it.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    IAP.registerGooglePlay(SelectAlbumActivity.this, newid);
                }
                catch (Throwable e) {
                    Bravazo.log("", e);
                }
            }
        });
        t.start();
        // An existing account is left untouched; only a null m_account leads to a new account
        // file.
        Account account = m_account;
        if (account == null) {
            // write a placeholder account
            List<Account> accounts = new ArrayList<Account>();
            try {
                FileOutputStream out = SDKHelper.openFileOutput(this, AccountFile.FILENAME, Context.MODE_PRIVATE);
                account = new Account(Constants.LOG_TAG, Constants.LOG_TAG);
                accounts.add(account);
                AccountFile.write(prefs, out, accounts);
            }
            catch (Throwable t2) {
                Bravazo.log("Error saving account info to '" + AccountFile.FILENAME + "'", t2);
            }
        }
        Intent intent = new Intent(this, SelectAlbumActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
    /**
     * Keeps the tab UI in step with enable_local_photos. When it is on and no helper exists, this
     * builds the account toolbar view and the LocalTabHelper; when it is off and a helper exists,
     * it removes them. Once the UI matches the setting, further calls, such as the one in every
     * onResume, change nothing.
     */
    public void supportLocalPhotos() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean supportLocal = prefs.getBoolean("enable_local_photos", false);
        if (supportLocal && mLocalTabHelper == null) {
            setTitle("");
            View v = getLayoutInflater().inflate(R.layout.account_toolbar, null);
            // With the top tab layout, the account view goes into header_account, a spacer frame
            // with a 128dp end margin is added to the toolbar, and the sort button's end margin
            // becomes the layout button's width plus its end margin plus 40dp. For example, 48px
            // plus 16px plus 40dp.
            if (LocalTabHelper.isTopTabLayout(this)) {
                findViewById(R.id.header_account).setVisibility(View.VISIBLE);
                ((FrameLayout)findViewById(R.id.header_account)).addView(v);

                FrameLayout frame = new FrameLayout(this);
                frame.setId(R.id.listitem_break);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                params.setMarginEnd(SDKHelper.scaleToDPI(this, 128));
                frame.setLayoutParams(params);
                ((Toolbar) findViewById(R.id.actionbar)).addView(frame);
                // place the sort button before the layout button
                ImageButton layout = (ImageButton)findViewById(R.id.layout_button);
                LinearLayout sort = (LinearLayout)findViewById(R.id.sort_button);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)sort.getLayoutParams();
                layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                layoutParams.setMarginEnd(layout.getWidth() + ((FrameLayout.LayoutParams)layout.getLayoutParams()).getMarginEnd() + SDKHelper.scaleToDPI(this, 40));
            }
            else {
                ((Toolbar) findViewById(R.id.actionbar)).addView(v);
            }
            ((Toolbar) findViewById(R.id.actionbar)).setTitle("");
            ((Toolbar) findViewById(R.id.actionbar)).setNavigationIcon(null);
            v.setOnClickListener(mAccountsListener);
            final ImageView icon = (ImageView)v.findViewById(R.id.account_icon);
            final TextView locationView = (TextView)v.findViewById(R.id.account_location);

            // Each show callback sets the location label and icon, reruns configView and resets
            // m_startingFolder for that tab. It then empties the adapter so the previous tab's
            // albums disappear, loads with immediate false, scrolls to the top and redraws the
            // header from that tab's sort keys.
            mLocalTabHelper = new LocalTabHelper(this, new LocalTabHelper.Callback() {
                public void showLocal() {
                    FirebaseCrashlytics.getInstance().setCustomKey("tab", "local");
                    if (SharedConstants.isTV(SelectAlbumActivity.this))
                        locationView.setText(com.bravazo.sharedlibrary.R.string.tab_this_device_long);
                    else
                        locationView.setText(R.string.tab_this_device);
                    // A stored storage volume's label replaces the this-device text.
                    String storageVolume = LoadLocalAlbums.activeStorage(SelectAlbumActivity.this);
                    if (storageVolume != null)
                        locationView.setText(LoadLocalAlbums.labelForStorageVolume(SelectAlbumActivity.this, storageVolume));
                    icon.setImageResource(R.drawable.ic_local_storage);
                    locationView.requestLayout();
                    configView();
                    m_startingFolder = LocalTabHelper.getLocalStartingLocation(SelectAlbumActivity.this, LocalTabHelper.TYPE_LOCAL, "root");
                    if (getListAdapter() instanceof com.bravazo.gfolio.adapters.AlbumListAdapter) {
                        ((com.bravazo.gfolio.adapters.AlbumListAdapter)getListAdapter()).setAlbums(new SnapImage[0]);
                        ((com.bravazo.gfolio.adapters.AlbumListAdapter)getListAdapter()).notifyDataSetChanged();
                    }
                    populateList(false, LocalTabHelper.TYPE_LOCAL);
                    AbsListView list = getListView();
                    if (list != null)
                        list.scrollTo(0, 0);
                    fillSortHeader();
                }
                public void showNetwork() {
                    FirebaseCrashlytics.getInstance().setCustomKey("tab", "network");
                    locationView.setText(R.string.no_network_share);
                    SMBConnection conn = LoadSMBPhotos.activeConnection(SelectAlbumActivity.this);
                    if (conn != null)
                        locationView.setText(conn.getShare());
                    icon.setImageResource(R.drawable.ic_network);
                    locationView.requestLayout();
                    configView();
                    m_startingFolder = LocalTabHelper.getLocalStartingLocation(SelectAlbumActivity.this, LocalTabHelper.TYPE_NETWORK, "root");
                    if (getListAdapter() instanceof com.bravazo.gfolio.adapters.AlbumListAdapter) {
                        ((com.bravazo.gfolio.adapters.AlbumListAdapter)getListAdapter()).setAlbums(new SnapImage[0]);
                        ((com.bravazo.gfolio.adapters.AlbumListAdapter)getListAdapter()).notifyDataSetChanged();
                    }
                    populateList(false, LocalTabHelper.TYPE_NETWORK);
                    AbsListView list = getListView();
                    if (list != null)
                        list.scrollTo(0, 0);
                    fillSortHeader();
                }
                public void showDLNA() {
                    FirebaseCrashlytics.getInstance().setCustomKey("tab", "dlna");
                    locationView.setText(R.string.no_dlna_device);
                    DLNAConnection conn = DLNADiscoverConnections.activeConnection(SelectAlbumActivity.this);
                    if (conn != null)
                        locationView.setText(conn.getTitle());
                    icon.setImageResource(R.drawable.ic_network);
                    locationView.requestLayout();
                    configView();
                    m_startingFolder = LocalTabHelper.getLocalStartingLocation(SelectAlbumActivity.this, LocalTabHelper.TYPE_DLNA, "root");
                    if (getListAdapter() instanceof com.bravazo.gfolio.adapters.AlbumListAdapter) {
                        ((com.bravazo.gfolio.adapters.AlbumListAdapter)getListAdapter()).setAlbums(new SnapImage[0]);
                        ((com.bravazo.gfolio.adapters.AlbumListAdapter)getListAdapter()).notifyDataSetChanged();
                    }
                    populateList(false, LocalTabHelper.TYPE_DLNA);
                    AbsListView list = getListView();
                    if (list != null)
                        list.scrollTo(0, 0);
                    fillSortHeader();
                }
                public void showService() {
                    FirebaseCrashlytics.getInstance().setCustomKey("tab", "service");
                    // Label fallback order: currentUser, currentUserName, the registered purchase
                    // email, then baseUser or the default account string.
                    String cloudAccountEmail = prefs.getString("currentUser", null);
                    if (cloudAccountEmail == null)
                        cloudAccountEmail = prefs.getString("currentUserName", null);
                    if (cloudAccountEmail == null)
                        cloudAccountEmail = prefs.getString(IAP.IAP_REGISTERED_EMAIL, null);
                    if (cloudAccountEmail == null)
                        cloudAccountEmail = prefs.getString("baseUser", getResources().getString(com.bravazo.sharedlibrary.R.string.account_default));
                    locationView.setText(cloudAccountEmail);
                    icon.setImageResource(R.drawable.ic_person);
                    locationView.requestLayout();
                    configView();
                    // The service tab reads its starting folder from the session string,
                    // defaulting to '/', not from LocalTabHelper.
                    m_startingFolder = SDKHelper.getSessionString(SelectAlbumActivity.this, "startingLocation", "/");
                    if (getListAdapter() instanceof com.bravazo.gfolio.adapters.AlbumListAdapter) {
                        ((com.bravazo.gfolio.adapters.AlbumListAdapter)getListAdapter()).setAlbums(new SnapImage[0]);
                        ((com.bravazo.gfolio.adapters.AlbumListAdapter)getListAdapter()).notifyDataSetChanged();
                    }
                    populateList(false, LocalTabHelper.TYPE_SERVICE);
                    AbsListView list = getListView();
                    if (list != null)
                        list.scrollTo(0, 0);
                    fillSortHeader();
                }
                public void refresh() {
                    populateList(true, LocalTabHelper.activeTab(SelectAlbumActivity.this));
                }
            });
            mLocalTabHelper.applyFloatingContentPadding(getListView());
        } else if (!supportLocal && mLocalTabHelper != null) {
            // Removing local_tab drops the stored tab choice when local photos are turned off.
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("local_tab");
            editor.apply();
            ((Toolbar) findViewById(R.id.actionbar)).removeView(findViewById(com.bravazo.sharedlibrary.R.id.account_toolbar));
            mLocalTabHelper.remove();
            mLocalTabHelper = null;
        }
    }

    // shows the upload button for the current folder when uploads are allowed
    public void addUploadButton() {
        // The album is built from the session's starting location when the button is set up, so a
        // click stores that id and title even if the session changes later. onActivityResult and
        // pickCompleted call this again to rebuild it.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String startingLocation = SDKHelper.getSessionString(this, "startingLocation", "root");
        String startingLocationLabel = SDKHelper.getSessionString(this, "startingLocationLabel", "/");
        SnapAlbum album = new SnapAlbum();
        album.put("id", startingLocation);
        album.put("title", startingLocationLabel);
        ImageButton add = (ImageButton)findViewById(R.id.uploadbutton);
        add.setImageResource(R.drawable.ic_add_black_24dp);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("action_upload");
                Analytics.logTrialAction(SelectAlbumActivity.this, "upload");
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                SharedPreferences.Editor editor = prefs.edit();
                String currentUser = prefs.getString("currentUser", null);
                // The default account uses an empty suffix, so its keys are plain UploadGallery
                // and UploadGalleryTitle.
                if (currentUser == null)
                    currentUser = "";
                editor.putString("UploadGallery" + currentUser, (String) album.get("id"));
                editor.putString("UploadGalleryTitle" + currentUser, (String) album.get("title"));
                editor.apply();
                Intent upload = new Intent(SelectAlbumActivity.this, UploaderActivity.class);
                upload.putExtra("pickPhotos", true);
                startActivityForResult(upload, 202);
            }
        });
        // The button shows only when PhotoUtils reports no network or local source active, the
        // location is neither '/' nor 'root', the device is not a TV, the album is not an 'other'
        // album, and readonly is off.
        if (!PhotoUtils.isNetworkOrLocalActive(this) && !startingLocation.equals("/") && !startingLocation.equals("root") && !SDKHelper.isTV(this) && !SnapAlbumOperations.isOtherAlbum(album) && !prefs.getBoolean("readonly", false)) {
            add.setVisibility(View.VISIBLE);
        }
        else {
            add.setVisibility(View.GONE);
        }
    }

    public SnapAlbum getContactAlbum() {
        return m_contactAlbum;
    }

	/**
	 * Sizes the grid from the screen width, choosing a square cell size and column count by
	 * device, orientation and multi-window mode. List mode uses one stretched column instead. It
	 * runs at creation, on configuration changes, on layout toggles, on tab switches and after 202
	 * results.
	 */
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
			// Usable width is the screen width minus the calibrate overscan on both sides; for
			// example 1920 with calibrate 20 gives 1880.
			int width = dm.widthPixels - preferences.getInt("calibrate", 0)*2;
			int cols;
			if (SDKHelper.isTV(this)) {
				// TV cells are a fifth of the width less spacing: width 1920 gives (1920-8)/5 =
				// 382 and 1920/382 = 5 columns. WINDOWS builds use quarters, or sixths in
				// landscape.
				int square = (width-8)/5;
				if (Constants.WINDOWS) {
					square  = (width-6)/4;
					if (dm.widthPixels > dm.heightPixels)
						square  = (width-10)/6;
				}
				cols = width/square;
				gv.setHorizontalSpacing(xspacing);
				gv.setVerticalSpacing(xspacing);
				gv.setColumnWidth(square);
				m_columnWidth = square;
				gv.setNumColumns(cols);
				gv.setStretchMode(GridView.NO_STRETCH);
			} else {
				// 320 is only the starting value; every branch below replaces it. Phone portrait:
				// width 1080 gives (1080-2)/2 = 539 and 2 columns.
				int square = 320;
				if (SDKHelper.isTablet(this)) {
					if (dm.widthPixels > dm.heightPixels) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
							square = (width-4)/3;
						} else {
							// Wide tablets in landscape get six columns when more than seven 320px
							// cells would fit. Width 2800: (2788)/320 = 8 > 7, so square = 2790/6
							// = 465 and cols = 6. Width 2560 gives 7, so it uses fifths: 510 and 5
							// columns.
							int colsTest = (width-12)/320;
							if (colsTest > 7) {
								square = (width-10)/6;
							} else {
								square = (width-8)/5;
							}
						}
					} else {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
							square = (width-2)/2;
						} else {
							// Tablet portrait uses quarters only from more than four 320px cells.
							// Width 1600: (1594)/320 = 4, so thirds: (1596)/3 = 532 and 3 columns.
							int colsTest = (width-6)/320;
							if (colsTest > 4) {
								square = (width-6)/4;
							} else {
								square = (width-4)/3;
							}
						}
					}
				} else {
					// Phones get four columns in landscape and two in portrait or landscape
					// multi-window.
					if (dm.widthPixels > dm.heightPixels) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
							square = (width-2)/2;
						} else {
							square = (width-6)/4;
						}
					} else {
						square = (width-2)/2;
					}
				}
				// The column count is derived back from the cell size, so the subtracted spacing
				// keeps it at the intended value; for example 2340/583 = 4.
				cols = width/square;
				gv.setHorizontalSpacing(xspacing);
				gv.setVerticalSpacing(xspacing);
				gv.setColumnWidth(square);
				m_columnWidth = square;
				gv.setNumColumns(cols);
				gv.setStretchMode(GridView.NO_STRETCH);
			}
		} else {
			// m_columnWidth is left unchanged in list mode.
			gv.setNumColumns(1);
			gv.setVerticalSpacing(2);
			gv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					onAttachedToWindow();
				}
			}, 100);
		}
		if (mLocalTabHelper != null)
			mLocalTabHelper.applyFloatingContentPadding(gv);
	}
	
	/**
	 * The grid serves as the list view for every caller; getListAdapter, setListAdapter and the
	 * scroll helpers all go through it.
	 */
	public AbsListView getListView() {
		return findViewById(R.id.grid);
	}

	/**
	 * Current grid column width in pixels.
	 */
	public int getColumnWidth() {
		return m_columnWidth;
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		// Size and orientation changes rerun configView, so the column count and cell size follow
		// the new width.
		configView();
	}

	public ListAdapter getListAdapter() {
		return getListView().getAdapter();
	}

	public void setListAdapter(ListAdapter adapter) {
		AbsListView listView = getListView();
		listView.setAdapter(adapter);
		// On TV the grid takes focus after each new adapter, so the remote can move through the
		// albums at once.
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
	 * returns a result under request code ACTIVITY_LOGIN. Otherwise this activity finishes and the login
	 * replaces it.
	 */
	public void startNewAccount(boolean add, boolean showLogin, boolean googleAuth) {
		Intent intent = new Intent();
		if (add)
			intent.putExtra("add", true);
		// Phone examples: (true, false, false) opens AltLoginActivity for a result; (false, false,
		// false) opens it and finishes this screen; (false, false, true) adds google_auth and also
		// finishes.
		if (googleAuth && !SDKHelper.isTV(this)) {
			intent.setClass(this, AltLoginActivity.class);
			intent.putExtra("google_auth", true);
			if (add)
				startActivityForResult(intent, Constants.ACTIVITY_LOGIN);
			else {
				startActivity(intent);
				finish();
			}
		} else {
			if (showLogin || SDKHelper.isTV(this)) {
				intent.setClass(this, TVLoginActivity.class);
				startActivityForResult(intent, Constants.ACTIVITY_LOGIN);
			} else {
				intent.setClass(this, AltLoginActivity.class);
				if (add)
					startActivityForResult(intent, Constants.ACTIVITY_LOGIN);
				else {
					startActivity(intent);
					finish();
				}
			}
		}
	}
	
	/**
	 * Runs at the start of every populateList() call. On the first run (introDialog still true) it
	 * writes the full set of defaults, seeds 'root' as starting location, and starts calibration
	 * or the start wizard. On later runs it applies one-time migrations keyed by their own flags
	 * and offers what's new; both paths then count the use.
	 */
	public void displayIntroDialog() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		SharedPreferences.Editor editor = preferences.edit();
		// allowHidden is written on every call, before the first-run check.
		editor.putBoolean("allowHidden", true);
		editor.apply();
			
		// introDialog is cleared in the same commit as the defaults, so this block runs once per
		// install.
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
			// showedKenBurns is preset only when remote config does not report the app as free.
			if (!RemoteConfig.bool("iap_free"))
				editor.putBoolean("showedKenBurns", true);
			editor.putInt("whatsnew", Math.max(904, Constants.WHATS_NEW_VERSION));
			editor.putBoolean("migrated2021", true);
			editor.putBoolean("migrated2021July", true);
			editor.putString("theme_photos", "20");
			editor.putString("theme", "0");
			// TV installs get theme '20', which assignTheme treats as dark; other installs get
			// '0', which follows the system.
			if (SDKHelper.isTV(this)) {
				editor.putString("theme", "20");
			}
			editor.putBoolean("synchronize", false);
			editor.putString("swipeAnimation", SDKHelper.isTV(this) ? "normalfade" : "normal");
			editor.putString("slideshowAnimation", "normalfade");
			editor.putBoolean("slideshowOverscan", false);
			editor.putBoolean("slideshowClock", false);
			Locale locale = Locale.getDefault();
			// Units are set only for the US country code, imperial when SDKHelper.isEnglish is
			// true and metric otherwise.
			if (locale != null && locale.getCountry() != null && Locale.getDefault().getCountry().equals("US")) {
				boolean english = SDKHelper.isEnglish();
				editor.putString("units",english ? "imperial" : "metric");
			}
			// Blur backgrounds are chosen on API 25 (N_MR1) and newer, black below it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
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
			// Network tabs are seeded with album sort 0 (name) and thumbnail sort 4, and DLNA tabs
			// with 12 for both. The later-run branch writes the same values only while the
			// matching init flag is missing.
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
			// Local thumbnails start with sort field 1.
			editor.putInt(LocalTabHelper.sortThumbnailsVariable(this, LocalTabHelper.TYPE_LOCAL), 1);
			SDKHelper.commit(editor);
			SnapWeatherOperations.loadDefaultLocation(this);
			SDKHelper.setSessionString(this, "startingLocation", "root");
			m_startingFolder = "root";
			Analytics.logEvent("first_init");
			// TV devices other than Chromebooks go through calibration first. Its result in
			// onActivityResult calls showStartWizard, so both paths reach the wizard.
			if (SDKHelper.isTV(this) && !SDKHelper.isChromebook(this))
				CalibrateActivity.startActivity(this);
			else
				showStartWizard();
		} else {
			// Later runs: each block below is guarded by its own flag or condition, so the
			// migrations apply independently of one another.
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
			// Copies a non-'/' startingLocation and its label from preferences into the session
			// strings once; a missing label becomes 'root'.
			if (!preferences.getBoolean("migratedStartingLocation", false)) {
				if (!preferences.getString("startingLocation", "/").equals("/")) {
					SDKHelper.setSessionString(this, "startingLocation", preferences.getString("startingLocation", "root"));
					SDKHelper.setSessionString(this, "startingLocationLabel", preferences.getString("startingLocationLabel", "root"));
				}
				editor = preferences.edit();
				editor.putBoolean("migratedStartingLocation", true);
				editor.apply();
			}
			// '/' in the session is rewritten to 'root', which the rest of the class treats as the
			// top level.
			if ("/".equals(SDKHelper.getSessionString(this, "startingLocation", "/"))) {
				SDKHelper.setSessionString(this, "startingLocation", "root");
				m_startingFolder = "root";
			}
			
			// An old overscan=true becomes cropToFill 'size', and the old key is removed, so this
			// runs at most once.
			if (preferences.getBoolean("overscan", false)) {
				editor = preferences.edit();
				editor.putString("cropToFill", "size");
				editor.remove("overscan");
				editor.apply();
			}
			// While videoRotation is on, videoSurfaceView is forced off on every run.
			if (preferences.getBoolean("videoRotation", false)) {
				editor = preferences.edit();
				editor.putBoolean("videoSurfaceView", false);
				editor.apply();
			}
			// new_overscan_settings is marked only when the slideshow and swipe backgrounds match
			// and both overscan flags agree; otherwise the check repeats on later runs.
			if (!preferences.getBoolean("new_overscan_settings", false)) {
				if (preferences.getString("slideshowBackground", "black").equals(preferences.getString("slideBackground", "black")) && 
						preferences.getBoolean("slideshowOverscan", false) == preferences.getBoolean("overscan", false)) {
					editor = preferences.edit();
					editor.putBoolean("new_overscan_settings", true);
					editor.apply();
				}
			}
			// new_animation_settings is marked only when swipeAnimation is 'normal' or
			// 'normalfade'; any other value keeps the flag unset.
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
			// Converts per-album '<id>.sort' and '<id>.sort.reverse' keys into sortThumbnails<id>
			// and reverseSortThumbnails<id>. For example 'x.sort'=2 with reverse false becomes
			// sortThumbnailsx=2 and reverseSortThumbnailsx=true. Fields 1, 2, 4 and 5 invert
			// reverse, other positive fields copy only the sort, and 0 is just removed.
			if (!preferences.getBoolean("migrated2021", false)) {
				editor = preferences.edit();
				editor.putBoolean("migrated2021", true);
				editor.putString("theme_photos", "20");
				editor.putString("theme", "20");
				try {
					// Removals go through the editor and take effect only at apply, so the key set
					// being iterated does not change during the loop. A failure is logged, and
					// edits made before it are still applied.
					Map<String, ?> map = preferences.getAll();
					Set<String> keys = map.keySet();
					for (String key : keys) {
						if (key.endsWith(".sort")) {
							String id = key.substring(0, key.lastIndexOf(".sort"));
							int sort = (Integer)map.get(key);
							boolean reverse = (Boolean)map.get(id+".sort.reverse");
							if (sort > 0) {
								editor.putInt("sortThumbnails"+id, sort);
								if (sort == 1 || sort == 2) {
									editor.putBoolean("reverseSortThumbnails"+id, !reverse);
								} else if (sort == 4 || sort == 5) {
									editor.putBoolean("reverseSortThumbnails"+id, !reverse);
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
					// Each comma-separated id in syncAlbums becomes sync<id>=false, so 'a,b' gives
					// synca and syncb false; the list key is then removed.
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
			// Resets units from the language, turns captions off when album titles were shown, and
			// loads a default weather location if none is stored.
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
			// Only later runs reach WhatsNew.show; the first run stores whatsnew as at least 904
			// instead.
			WhatsNew.show(this, 904, Constants.WHATS_NEW_VERSION);
		}
		// usecount grows by one on every call, first run included, and is committed at once.
		int count = preferences.getInt("usecount", 0);
		count++;
		editor = preferences.edit();
		editor.putInt("usecount", count);
		SDKHelper.commit(editor);
		// The SMB id flags are only switched on from stored values; nothing here switches them
		// off.
		if (preferences.getBoolean("new_nfolio_ids", false))
			SMBFile.setNEW_IDS(true);
		if (preferences.getBoolean("new_nfolio_ids2", false))
			SMBFile.setNEW_IDS2(true);

	}


    /**
     * Installs a wizard handler that supplies trial artwork and text, reports load state, stores
     * the folder the user picks as starting location, prefetches slideshow data, and checks the
     * trial on each page. It then starts the jobs wizard, with a paywall under PAYWALL_FINISH when
     * the user is on a trial or not entitled.
     */
    public void showStartWizard() {
        Analytics.logEvent("onboard_start");
        WizardActivity.sHandler = new WizardActivity.Handler() {
            @Override
            public int trialBackground() {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                boolean expired = sp.getBoolean("expired_trial_login", false);

                // Expired trials and the non-personal case return the same fixed resource id; only
                // a personal trial uses the TV or phone drawable.
                if (expired)
                    return 2131230919;
                if (RemoteConfig.bool("personal_trial")) {
                    if (SDKHelper.isTV(SelectAlbumActivity.this))
                        return com.bravazo.sharedlibrary.R.drawable.me6;
                    else
                        return com.bravazo.sharedlibrary.R.drawable.me4;
                }
                return 2131230919;
            }

            @Override
            public String trialDescription() {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                long firstSeen = sp.getLong("first_seen_time", 0);
                boolean expired = sp.getBoolean("expired_trial_login", false);
                if (expired && firstSeen > 0)
                    return getResources().getString(com.bravazo.sharedlibrary.R.string.free_trial_expired, DateFormat.getDateInstance(DateFormat.LONG).format(new Date(firstSeen)));
                // Days shown are the whole days remaining plus one, capped by trial_days. For
                // example 2.5 days left gives 2+1 = 3, and a full 7-day trial gives min(7, 8) = 7.
                long days = Math.min(RemoteConfig.number("trial_days"), TimeUnit.MILLISECONDS.toDays(IAP.trialRemaining(SelectAlbumActivity.this)) + 1);
                String desc = getResources().getString(com.bravazo.sharedlibrary.R.string.welcome_to_trial, days);
                if (RemoteConfig.bool("personal_trial")) {
                    desc = getResources().getString(com.bravazo.sharedlibrary.R.string.welcome_to_trial2, days);
                }
                return desc;
            }

            @Override
            public int limitIsLoaded() {
                // Returns -1 when nothing was found or the adapter is empty, 1 when it has items,
                // and 0 while no adapter is set yet.
                if (foundNothing)
                    return -1;
                ListAdapter listFiles = getListAdapter();
                if (listFiles != null) {
                    return listFiles.getCount() > 0 ? 1 : -1;
                } else {
                    return 0;
                }

            }

            @Override
            public int limitBackground() {
                return 2131230920;
            }

            @Override
            public void limitChoices(View fragment) {
            }

            @Override
            public void pickEverything() {
                Analytics.logEvent("onboard_pick_everything");
                // Null session values remove any starting location, so the refresh loads from the
                // top level.
                SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocation", null);
                SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocationLabel", null);
                refresh();
            }

            @Override
            public void pickPhotos() {
                Analytics.logEvent("onboard_pick_photos");
                // When no Photos folder was found, both values are null, which has the same effect
                // as pickEverything.
                SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocation", foundPhotos);
                SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocationLabel", foundPhotos == null ? null : getResources().getString(com.bravazo.sharedlibrary.R.string.welcome_starting_folder_photos));
                refresh();
            }

            @Override
            public void pickPictures() {
                Analytics.logEvent("onboard_pick_pictures");
                SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocation", foundPictures);
                SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocationLabel", foundPictures == null ? null : getResources().getString(com.bravazo.sharedlibrary.R.string.welcome_starting_folder_pictures));
                refresh();
            }

            @Override
            public void pickFolder(WizardActivity activity) {
                Analytics.logEvent("onboard_pick_folder");
                Intent intent = new Intent();
                intent.setClass(activity, AlbumSelector.class);
                intent.putExtra("action", AlbumSelector.ACTION_SET_STARTING_FOLDER);
                // Started from the wizard activity with request code 33, so the selector's result
                // goes to the wizard, not to this screen.
                activity.startActivityForResult(intent, 33);
            }

            @Override
            public void pickCompleted() {
                Analytics.logEvent("onboard_pick_folder_complete");
                // Besides reloading, the upload button is rebuilt, since it captures the starting
                // location when it is set up.
                refresh();
                addUploadButton();
            }

            @Override
            public void pickNext() {
                // Unless a prefetch already completed, slideshow data for the albums shown is
                // prefetched on PrefetchSlideshowTask's executor after filtering by
                // Bravazo.filterAlbums.
                boolean prefetchComplete = PreferenceManager.getDefaultSharedPreferences(SelectAlbumActivity.this).getBoolean("prefetchcomplete", false);
                if (!prefetchComplete) {
                    ListAdapter adapter = getListAdapter();
                    if (adapter instanceof AlbumListAdapter) {
                        SnapImage[] albums = ((AlbumListAdapter) adapter).getAlbums();
                        PrefetchSlideshowTask task = new PrefetchSlideshowTask(SelectAlbumActivity.this, getBravazo(), Bravazo.filterAlbums(albums));
                        task.executeOnExecutor(PrefetchSlideshowTask.sExecutor);
                    }
                }
            }

            @Override
            public void showPage(String name) {
                checkTrial();
            }

        };
        boolean trial = false;
        // A user who is not entitled gets expired_trial_login stored, which switches the trial
        // background, and the description when first_seen_time is set, to the expired versions.
        if (!IAP.isEntitled(this)) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("expired_trial_login", true);
            editor.apply();
            trial = true;
        }
        // Only an entitled user who is not on a trial gets the wizard without the paywall.
        if (!IAP.isTrial(this) && !trial) {
            Intent intent = new Intent(this, WizardActivity.class);
            intent.putExtra(WizardActivity.JOBS, true);
            startActivity(intent);
        } else {
            Analytics.logEvent("iap_start_trial");
            Analytics.logEvent("iap_onboard_start");
            Intent intent = new Intent(this, WizardActivity.class);
            intent.putExtra(WizardActivity.JOBS, true);
            intent.putExtra("paywall", true);
            startActivityForResult(intent, WizardActivity.PAYWALL_FINISH);
        }
    }

    /**
     * Also runs displayIntroDialog, so first-run defaults and migrations are applied before each
     * non-immediate load of the active tab.
     */
    public void populateList() {
        displayIntroDialog();
        populateList(false, LocalTabHelper.activeTab(this));
    }

    /**
     * Loads albums for a tab. An 'album' extra in the launch intent is sorted and shown directly;
     * otherwise a loading dialog is scheduled (at once when immediate, after one second otherwise)
     * and GetAlbumsAsyncTask is started. Nothing loads while m_account is null.
     */
    public void populateList(boolean immediate, int tab) {
        // Clears the previous load's timer and dialog first, so each load starts with no dialog
        // showing.
        stopProgress();

        Account account = m_account;
        if (account == null) {
            Bravazo.log("ERROR: m_accounts is null");
            return;
        }
        m_bravazo = Bravazo.getInstance(this, account);

        Intent intent = getIntent();
        // The extra is not removed, so later calls in this activity take this branch again and
        // re-sort the same array.
        Object[] albums = (Object[]) intent.getSerializableExtra("album");
        if (albums != null) {
            m_albumLaunch = true;
            m_albums = new SnapImage[albums.length];
            for (int i = 0; i < albums.length; i++) {
                m_albums[i] = (SnapImage) albums[i];
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            int sort = prefs.getInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.activeTab(this)), SnapAlbum.defaultSort(this));
            boolean reverse = prefs.getBoolean(LocalTabHelper.reverseSortAlbumsVariable(this, LocalTabHelper.activeTab(this)), false);
            m_albums = m_bravazo.applySort(m_albums, sort, reverse, tab);
            Bravazo.log("SelectAlbumActivity::Before loading preset albums " + m_progressDialog);
            setListAdapter(new AlbumListAdapter(this, m_bravazo, m_albums));
            SDKHelper.invalidateOptionsMenu(SelectAlbumActivity.this);
        } else {
            // A new Timer replaces the old one, because a cancelled java.util.Timer cannot
            // schedule further tasks.
            if (mProgressTimer != null) {
                mProgressTimer.cancel();
            }
            mProgressTimer = new Timer();
            mProgressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The check under mProgressLock skips the dialog when stopProgress has
                            // already cleared the timer, so with the one-second delay, a load that
                            // calls stopProgress sooner shows no dialog at all.
                            synchronized (mProgressLock) {
                                if (mProgressTimer != null)
                                    m_progressDialog = MyProgressDialog.show(SelectAlbumActivity.this, getResources().getString(R.string.app_name), getResources().getString(R.string.loading), true, false);
                            }
                        }
                    });
                }
            }, immediate ? 0 : 1000);
            new GetAlbumsAsyncTask(this, immediate, tab).execute();
        }
    }

    /**
     * Keeps the ids of the Drive root's folders titled Photos and Pictures for the start wizard's
     * choices; without such a folder its choice shows everything.
     */
    public void findStartingFolders(SnapImage[] albums) {
        // When several root albums share one of these titles, the last one in the array wins.
        for (SnapImage album : albums) {
            if ("Photos".equals(album.get("title")))
                foundPhotos = (String) album.get("id");
            if ("Pictures".equals(album.get("title")))
                foundPictures = (String) album.get("id");
        }
    }

    /**
     * Returns the preset albums only when the screen was launched with the album extra; null
     * otherwise.
     */
    public SnapImage[] getAlbums() {
        if (m_albumLaunch) {
            return m_albums;
        }
        return null;
    }

    /**
     * Cancels the pending dialog timer, stops the swipe spinner and dismisses the current dialog.
     * Calling it again with nothing pending changes nothing.
     */
    @Override
    public void stopProgress() {
        synchronized (mProgressLock) {
            try {
                if (mProgressTimer != null) {
                    mProgressTimer.cancel();
                    mProgressTimer = null;
                }
            } catch (Throwable t) {

            }
        }
        if (mSwipeLayout != null)
            mSwipeLayout.setRefreshing(false);
        if (m_progressDialog != null) {
            // Dismiss errors are only printed, and the field is still cleared, so the next dialog
            // is not blocked.
            try {
                m_progressDialog.dismiss();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            m_progressDialog = null;
        }
    }

    /**
     * Stores a dialog created by a caller, so that stopProgress, including the one at the start of
     * populateList, dismisses it.
     */
    @Override
    public void setProgress(MaterialDialog progressDialog) {
        Bravazo.log("SelectAlbumActivity::set progressDialog " + m_categories + " " + m_progressDialog);
        m_progressDialog = progressDialog;
    }

    /**
     * Refreshes the trial banner, the usb label on local tabs, and the empty-folder message. An
     * empty service tab whose starting location is not 'root' resets it to root and reloads, so an
     * empty start folder falls back to the whole account.
     */
    public void checkDialog() {
        checkTrial();

        if (LocalTabHelper.activeTab(this) == LocalTabHelper.TYPE_LOCAL) {
            String storage = LoadLocalAlbums.activeStorage(this);
            if (storage != null) {
                TextView usb = (TextView) findViewById(R.id.usb);
                usb.setText(LoadLocalAlbums.labelForStorageVolume(this, storage));
                usb.requestLayout();
            }
        }

        findViewById(R.id.emptyfolder).setVisibility(View.GONE);
        // The count is the adapter's as seen by the grid, so this must run after the new adapter
        // is set.
        if (getListView().getCount() == 0) {
            if (LocalTabHelper.activeTab(this) == LocalTabHelper.TYPE_LOCAL) {
                String empty = getResources().getString(com.bravazo.sharedlibrary.R.string.empty_local);
                ((TextView) findViewById(R.id.emptyfolder)).setText(empty);
                findViewById(R.id.emptyfolder).setVisibility(View.VISIBLE);
            } else if (LocalTabHelper.activeTab(this) == LocalTabHelper.TYPE_NETWORK) {
                String empty = getResources().getString(com.bravazo.sharedlibrary.R.string.empty_network);
                if (LoadSMBPhotos.activeConnection(this) != null) {
                    empty = getResources().getString(com.bravazo.sharedlibrary.R.string.empty_folder);
                }
                ((TextView) findViewById(R.id.emptyfolder)).setText(empty);
                findViewById(R.id.emptyfolder).setVisibility(View.VISIBLE);
            } else if (LocalTabHelper.activeTab(this) == LocalTabHelper.TYPE_DLNA) {
                String empty = getResources().getString(com.bravazo.sharedlibrary.R.string.empty_network);
                if (DLNADiscoverConnections.activeConnection(this) != null) {
                    empty = getResources().getString(com.bravazo.sharedlibrary.R.string.empty_folder);
                }
                ((TextView) findViewById(R.id.emptyfolder)).setText(empty);
                findViewById(R.id.emptyfolder).setVisibility(View.VISIBLE);
            } else {
                String empty = getResources().getString(com.bravazo.sharedlibrary.R.string.error_empty_account);
                ((TextView) findViewById(R.id.emptyfolder)).setText(empty);
                findViewById(R.id.emptyfolder).setVisibility(View.VISIBLE);
                // The reset happens only once per empty result, because after it the location is
                // 'root' and this branch no longer refreshes.
                if (!SDKHelper.getSessionString(this, "startingLocation", "root").equals("root")) {
                    SDKHelper.setSessionString(this, "startingLocation", "root");
                    SDKHelper.setSessionString(this, "startingLocationLabel", "root");
                    m_startingFolder = "root";
                    refresh();
                }
            }
        }
    }

    /**
     * Does nothing until an account exists. During a trial it shows the banner with days left;
     * when not entitled it shows an expiry or subscription-ended message; otherwise it hides the
     * banner. With remote iap_reminder on, it can also open a purchase reminder.
     */
    public void checkTrial() {
        if (m_account != null) {
            final View vg = findViewById(R.id.trial_layout);

            if (IAP.isTrial(SelectAlbumActivity.this)) {
                String template = SDKHelper.isTV(this) ? getResources().getString(com.bravazo.sharedlibrary.R.string.trialdays_tv) : getResources().getString(com.bravazo.sharedlibrary.R.string.trialdays_phone);
                // Uses the same days formula as the wizard: whole days remaining plus one, capped
                // at trial_days.
                long days = Math.min(RemoteConfig.number("trial_days"), TimeUnit.MILLISECONDS.toDays(IAP.trialRemaining(SelectAlbumActivity.this)) + 1);
                String msg = String.format(template, days);
                ((TextView) findViewById(R.id.trial_text)).setText(msg);
                // The listener and focus wiring are added only when the banner turns visible, so
                // repeated checks while it is showing only update the text.
                if (vg.getVisibility() != View.VISIBLE) {
                    vg.setVisibility(View.VISIBLE);
                    View nextView = getListView();
                    if (nextView != null) {
                        // Moving up from the grid with a remote lands on the banner.
                        nextView.setNextFocusUpId(R.id.trial_layout);
                    }

                    vg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            IAP.show(SelectAlbumActivity.this);
                        }
                    });
                    ViewTreeObserver vto = vg.getViewTreeObserver();
                    if (vto.isAlive()) {
                        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // The listener removes itself, so the header is recalculated once
                                // per visibility change.
                                vg.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                recalculateHeaderSizes();
                            }
                        });
                    }
                }
            } else if (!IAP.isEntitled(SelectAlbumActivity.this)) {
                int msgId = com.bravazo.sharedlibrary.R.string.trialexpired_phone;
                if (SDKHelper.isTV(this))
                    msgId = com.bravazo.sharedlibrary.R.string.trialexpired_tv;
                ((TextView) findViewById(R.id.trial_text)).setText(msgId);
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SelectAlbumActivity.this);
                boolean m_has_been_subscriber = sp.getBoolean("has_been_subscriber", false);
                // Former subscribers see the subscription-expired text instead of the
                // trial-expired one.
                if (m_has_been_subscriber) {
                    msgId = com.bravazo.sharedlibrary.R.string.subscriptionexpired;
                    ((TextView) findViewById(R.id.trial_text)).setText(msgId);
                }
                if (vg.getVisibility() != View.VISIBLE) {
                    vg.setVisibility(View.VISIBLE);
                    View nextView = getListView();
                    if (nextView != null) {
                        nextView.setNextFocusUpId(R.id.trial_layout);
                    }

                    vg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            IAP.show(SelectAlbumActivity.this);
                        }
                    });
                    ViewTreeObserver vto = vg.getViewTreeObserver();
                    if (vto.isAlive()) {
                        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                vg.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                recalculateHeaderSizes();
                            }
                        });
                    }
                }
            } else {
                if (vg.getVisibility() != View.GONE) {
                    vg.setVisibility(View.GONE);
                    ViewTreeObserver vto = vg.getViewTreeObserver();
                    if (vto.isAlive()) {
                        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                vg.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                recalculateHeaderSizes();
                            }
                        });
                    }
                }
            }
            // Errors from the reminder logic are only logged, so a failure there never blocks the
            // screen.
            if (RemoteConfig.bool("iap_reminder")) {
                try {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                    if (IAP.isFree() && IAP.isTrial(this) && sp.getLong("app_first_login", 0) > 0) {
                        long remaining = IAP.trialRemaining(this);
                        // Remaining time becomes whole days plus one, except exactly 0 ms, which
                        // gives 0. Example: a 7-day trial with 3.2 days left gives 4; lastReminder
                        // defaults to 7, and 4 is under 7, so the reminder shows and 4 is stored;
                        // it shows again only when the count reaches 3.
                        long days = TimeUnit.MILLISECONDS.toDays(remaining) + 1;
                        if (remaining == 0)
                            days = 0;
                        long daysTotal = sp.getLong("trialdays", RemoteConfig.number("trial_days"));
                        long lastReminder = sp.getLong("last_trial_reminder", daysTotal);
                        if (lastReminder != days) {
                            if (days < daysTotal) {
                                // The day count is stored before the canShow and connectivity
                                // checks, so a reminder skipped while offline is not retried for
                                // the same day count.
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putLong("last_trial_reminder", days);
                                editor.apply();
                                Analytics.logEvent("iap_trial_reminder");
                                if (IAP.canShow()) {
                                    if (SDKHelper.isConnected(this)) {
                                        String reminder = getResources().getString(com.bravazo.sharedlibrary.R.string.trial_reminder_iap, days);
                                        // Exactly one or zero days use their own phrasing instead
                                        // of the numbered template.
                                        if (days == 1)
                                            reminder = getResources().getString(com.bravazo.sharedlibrary.R.string.trial_reminder_iap_one);
                                        else if (days == 0)
                                            reminder = getResources().getString(com.bravazo.sharedlibrary.R.string.trial_reminder_iap_zero);
                                        Intent intent = new Intent(this, IAPActivity.class);
                                        intent.putExtra("reminder", reminder);
                                        startActivity(intent);
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    Bravazo.log("", t);
                }
            }
        }
    }

	/**
	 * Hands the current search text across a configuration change instead of the superclass value
	 * whenever the field exists.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
        if (m_searchField != null)
            return m_searchField.getText().toString();
        return super.onRetainCustomNonConfigurationInstance();
   	}
	
	/**
	 * Dismisses any dialog and cancels the loading timer before pausing, so neither appears over
	 * the next screen.
	 */
	@Override
	protected void onPause() {
		Bravazo.log("SelectAlbumActivity::onPause " + m_categories + " " + m_progressDialog);
		stopProgress();
		super.onPause();
		
	}
	

	/**
	 * Reapplies the locale, trial banner, swipe setting and overscan padding, then either reruns
	 * postCreate for a stored invalid_grant or considers a background reload of the albums already
	 * shown. It ends by syncing the menu and the local-photos UI with any changed settings.
	 */
	@Override
	protected void onResume() {
		if (getApplication() instanceof com.bravazo.gfolio.Application) {
			((com.bravazo.gfolio.Application)getApplication()).refreshLocale();
		}

		mLastResume = System.currentTimeMillis();
		// A null layout means onCreate stopped before building the screen, so only the superclass
		// runs.
		if (mSwipeLayout == null) {
			super.onResume();
			return;
		}
		
		// Static video state from an earlier playback is cleared on each return here.
		PlayVideoTask.mActiveTask = null;
		VideoActivity.mShowingVideo = false;
		VideoActivity.sGalleryActivity = null;
	    checkTrial();
	    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
	    mSwipeLayout.setEnabled(preferences.getBoolean("swipeToRefresh", true));
		View view = findViewById(R.id.mainLayout);
		if (view != null) {
		    // The padding is the calibrate value on every side, plus 8dp more on top on TV.
		    int calibrate = preferences.getInt("calibrate", 0);
		    int vertical = calibrate;
		    if (SDKHelper.isTV(this))
		    	vertical += SDKHelper.scaleToDPI(this, 8);
		    view.setPadding(calibrate, vertical, calibrate, calibrate);
		}
		super.onResume();
		boolean justCreated = mCreatedSetup;
		mCreatedSetup = false;
		// A stored invalid_grant restarts setup, except on the local photos tab and on the first
		// resume after onCreate, which already runs postCreate.
		if (preferences.getBoolean("invalid_grant", false) == true && LocalTabHelper.isLocalPhotos(this) == false) {
			if (!justCreated)
				postCreate(null);
		}
		else {
			if (getListAdapter() instanceof AlbumListAdapter) {
				SnapImage[] albums = ((AlbumListAdapter)getListAdapter()).getAlbums();
				if (albums != null) {
					String key = LocalTabHelper.refreshVariable(this, LocalTabHelper.activeTab(this));
					// Local tabs always reload in the background. Other tabs reload only when
					// online and RefreshUtils allows it for the tab's refresh key and current
					// album count; that reload is given the albums already shown.
					if (LocalTabHelper.isLocalPhotos(this)) {
						RefreshUtils.doingBackgroundRefresh(this, key);
						new GetAlbumsAsyncTask(this, true, true, LocalTabHelper.activeTab(this)).execute();
					}
					else if (SDKHelper.isConnected(this) && RefreshUtils.shouldBackgroundRefresh(this, key, albums.length)) {
						RefreshUtils.doingBackgroundRefresh(this, key);
						new GetAlbumsAsyncTask(this, albums, LocalTabHelper.activeTab(this)).execute();
					}
				}
			}
		}
		// supportLocalPhotos runs last, so turning local photos on or off in settings takes effect
		// on return.
		invalidateOptionsMenu();
		supportLocalPhotos();
	}
	
	/**
	 * Scans the adapter for the first SnapImage whose id matches and selects it. No match leaves
	 * the selection unchanged, and any error is logged, not thrown.
	 */
	public void selectItem(String id) {
		try {
			if (getListView() != null) {
				BaseAdapter adapter = (BaseAdapter)getListView().getAdapter();
				if (adapter != null) {
					int size = adapter.getCount();
					for (int i = 0; i < size; i++) {
						Object ob = adapter.getItem(i);
						if (ob instanceof SnapImage && id.equals(((SnapImage)ob).get("id"))) {
							getListView().setSelection(i);
							return;
						}
					}
				}
			}
		}
		catch (Throwable t) {
			Bravazo.log("", t);
		}
	}
	
	/**
	 * Runs for every child result: rebuilds the upload button, rechecks the trial and re-enables
	 * the network tab, then dispatches. Request 1011 starts a slideshow; result 9999 clears the
	 * account and relaunches this screen in a new, cleared task; other codes go through the
	 * request branches below.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		addUploadButton();

		checkTrial();
		
		if (mLocalTabHelper != null) {
			mLocalTabHelper.enableNetworkTab();
		}
		
    	if (requestCode == 1011) {
			startSlideshow();
    	}
    	else {
	    	if (resultCode == 9999) {
				m_bravazo = null;
				m_account = null;
				final Intent i = new Intent(this, SelectAlbumActivity.class);
		    	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
	    	}
	    	else {	    	
			    	// On TV with select_on_back, the item GalleryActivity recorded is selected
			    	// again; the static is then cleared on every path of this branch.
			    	if (SDKHelper.isTV(this) == true && requestCode == 202 && GalleryActivity.sRestoreOnBack != null && RemoteConfig.bool("select_on_back") == true) {
			    		selectItem(GalleryActivity.sRestoreOnBack);
			    	}
			    	GalleryActivity.sRestoreOnBack = null;
					// After the onboarding paywall, the purchase screen opens, and remote config
					// can arm a review prompt for the next 202 return.
					if (requestCode == WizardActivity.PAYWALL_FINISH && resultCode == Activity.RESULT_OK) {
						Analytics.logEvent("iap_onboard_paywall");
						IAP.show(this, false, true);
						if (RemoteConfig.bool("review_trial_immediate") == true) {
							if (ReviewUtils.hasGooglePlayPrompt(this, SDKHelper.isTV(this)))
								ReviewUtils.setReviewImmediate(this, true);
						}
					}
					else if (requestCode == WizardActivity.START_REQUEST && resultCode == Activity.RESULT_OK) {
						if (RemoteConfig.bool("review_trial_immediate") == true) {
							if (ReviewUtils.hasGooglePlayPrompt(this, SDKHelper.isTV(this)))
								ReviewUtils.setReviewImmediate(this, true);
						}
					}
					else if (requestCode == CalibrateActivity.CALIBRATE_REQUEST && resultCode == CalibrateActivity.CALIBRATE_RESULT) {
						showStartWizard();
						return;
					}
					else if (requestCode == Constants.ACTIVITY_LOGIN) {
						if (resultCode == Activity.RESULT_OK) {
							try {
								m_account = AccountFile.read((PreferenceManager.getDefaultSharedPreferences(SelectAlbumActivity.this)), SDKHelper.openFileInput(this, AccountFile.FILENAME));
								m_bravazo = Bravazo.getInstance(SelectAlbumActivity.this, m_account);
								Analytics.logEvent("login_complete");
								refresh();
							}
							catch (FileNotFoundException e) {
								Log.w(Constants.LOG_TAG, "Account file " + AccountFile.FILENAME + " was not found.");
							}
							catch (Throwable t) {
								Bravazo.log("Error opening account file '" + AccountFile.FILENAME + "'", t);
							}
						}
						else if (m_account == null) {
							postCreate(null);
						}
						mAdding = false;
					}
					else if (requestCode == 202) {
						checkLogging(this);
						configView();
						{
							AbsListView listView = getListView();
							if (listView != null) {
								enableFastScroll(listView);
							}
						}
						if (ReviewUtils.reviewImmediate(this)) {
							ReviewUtils.setReviewImmediate(this, false); // don't do it again
							if (ReviewUtils.hasGooglePlayPrompt(this, SDKHelper.isTV(this)))
								ReviewUtils.askGooglePlay(this, false);
						}
						
							// If the starting location changed, the list reloads at once and the
							// method returns, so neither the result codes below nor the superclass
							// call are handled.
							SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
							String startingFolder = SDKHelper.getSessionString(this, "startingLocation", "root");
					    	if (LocalTabHelper.isServicePhotos(this) == false)
					    		startingFolder = LocalTabHelper.getLocalStartingLocation(this, "root");
							if (startingFolder.equals(m_startingFolder) == false) {
								Bravazo.log("starting folder: " + startingFolder + " does not match " + m_startingFolder + ", refreshing");
								m_startingFolder = startingFolder;						
								populateList(true, LocalTabHelper.activeTab(this));
								return;
							}
						else {
							// Otherwise, refresh results reload, a new-account result restores the
							// account and runs populateList(), and any other result starts the
							// same GetAlbumsAsyncTask used after hiding an album, as long as an
							// adapter exists.
							if (resultCode == Constants.RESULT_REFRESH || resultCode == Constants.RESULT_LIGHT_REFRESH || resultCode == Constants.RESULT_CASCADING_REFRESH) {
								refresh();
							}
							else if (resultCode == Constants.RESULT_NEWACCOUNT) {
								try {
									m_account = Account.restore(this);
								}
								catch (Throwable t) {
									Bravazo.log("Error opening account file '", t);
								}
								populateList();
							}
							else if (getListView() != null && getListView().getAdapter() != null) {
								new GetAlbumsAsyncTask(this, false, true, LocalTabHelper.activeTab(this)).execute();
							}
						}
					}
	    			else if (requestCode == Constants.ACTIVITY_CREATE && resultCode == Constants.RESULT_CREATED) {
	    				refresh();
	    			}

					super.onActivityResult(requestCode, resultCode, data);
		    	}
    	}
	}

	/**
	 * Sets the four debug flags. Under FORCE_DEBUG all become true; otherwise they follow
	 * enableDebug, except that an already-true DEBUG with logging enabled is left alone. Turning
	 * logging off also replaces Logger.logBuilder with an empty builder, dropping what was
	 * collected.
	 */
	public static void checkLogging(Context context) {
		if (Constants.FORCE_DEBUG) {
			Constants.DEBUG = true;
			Constants.DEBUG_EMAIL = true;
			SharedConstants.DEBUG = true;
			SharedConstants.DEBUG_EMAIL = true;
			return;
		}
		
		boolean log = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enableDebug", false);
		if (Constants.DEBUG && log) {
			return;
		}
		
		if (!log) {
			Logger.logBuilder = new StringBuilder();
		}
		Constants.DEBUG_EMAIL = log;
		Constants.DEBUG = log;
		SharedConstants.DEBUG_EMAIL = log;
		SharedConstants.DEBUG = log;
	}
	
	/**
	 * Checks the business-upgrade prompt and entitlement first, then opens ThumbnailActivity for a
	 * folder or GalleryActivity for a single item, both under request code 202. With
	 * videoAutoPlay, a tapped video plays directly and returns before the gallery opens.
	 */
	public void launchAlbum(final View view, final SnapImage item) {

		if (Constants.NFOLIO == false && IAP.promptBusinessUpgrade(this) == true && RemoteConfig.bool("iap_show_business") == true) {
			IAP.show(this, true);
		}
		else if (!IAP.isEntitled(this)) {
			IAP.show(this);
		}
		else {
			ThumbBaseAsyncTask.restart();
			SMBThumbBaseAsyncTask.restart();
			Bravazo.log("Alex - item clicked: " + item.getClass().getName() + " " + item.get("title") + " isAlbum: " + item.isAlbum() + " format: " + item.get("type"));
			if (item instanceof SnapAlbum || item.isAlbum()) {
				Intent intent = new Intent();
				intent.setClass(this, ThumbnailActivity.class);
				intent.putExtra("account", m_bravazo.getAccount());
				intent.putExtra("album", (item instanceof SnapAlbum) ? item : item.toAlbum());
				// startActivityFromChild with this activity as the child delivers the result here
				// under 202 and carries the clip-reveal animation from the tapped view.
				startActivityFromChild(this, intent, 202, ActivityOptions.makeClipRevealAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle());
			}
			else {
				SnapAlbum album = SnapAlbumOperations.getRootPhotos(this);
				String id = SDKHelper.getSessionString(this, "startingLocation", "root");
				String title = SDKHelper.getSessionString(this, "startingLocationLabel", "");
				// Outside the service tab, the root album uses the tab's stored location and type,
				// and on network tabs it also gets the SMB connection details with its path
				// cleared.
				if (LocalTabHelper.isServicePhotos(this) == false) {
					id = LocalTabHelper.getLocalStartingLocation(this, "root");
					title = LocalTabHelper.getLocalStartingLocationTitle(this, "");
					album.put(PhotoUtils.getPROP_LOCAL_TYPE(), LocalTabHelper.activeTab(this));
					if (LocalTabHelper.isNetworkPhotos(this)) {
				    	LoadSMBPhotos.loadIntoAlbumMap(this, album.m_data);
				    	album.put(SMBFile.PROP_PATH, null);
					}
				}
				album.put("id", id);
				album.put("title", title);
				// Local videos play at once through ThumbnailActivity.playVideo under the 'local'
				// marker; other videos first look for an already-downloaded file.
				if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("videoAutoPlay", false)) {
		    	    GridView gridView = (GridView)findViewById(R.id.grid);
		    	    
		    	    if (item != null && "video".equals(item.get("type"))) {
		    	    	String filename = null;
		    	    	String itemId = (String)item.get("id");
		    	    	if (PhotoUtils.isLocal(item.m_data)) {
		    	    		ThumbnailActivity.playVideo(this, "local", album, item);
		    	    		return;
		    	    	}
		    	    	else {
			    	    	filename = getBravazo().getImageFileURL(this, (String)album.get("id"), item, itemId, false);
			    	    	// The downloaded file name is the image file URL up to its last dot,
			    	    	// followed by the item's name. For example '/c/abc.jpg' with name
			    	    	// 'v.mp4' gives '/c/abcv.mp4'.
			    	    	filename = filename.substring(0, filename.lastIndexOf('.')) + item.get("name");
		    	    	}
		    	    	
		    	    	// Only when not casting and the file exists does it play locally;
		    	    	// otherwise PlayVideoTask plays it behind a progress dialog.
		    	    	if (!CastActivity.isCasting() && (new File(filename).exists()) == true) {
		    	    		Bravazo.log("Alex - playing local video: " + filename);
		    	    		ThumbnailActivity.playVideo(this, filename, album, item);
		    	    		return;
		    	    	}
						setProgress(MyProgressDialog.show(this, "Playing", getResources().getString(com.bravazo.sharedlibrary.R.string.playing_video), true, false));
			    	    new PlayVideoTask(this, null, null, itemId, album, item).execute();
		    	        return;
		    	    }        	
		         }
		    	// Preloading runs on Wi-Fi, or on any connection when video_preload_cellular is
		    	// set, for non-DLNA videos that are neither MPEG nor VLC-handled, and never while
		    	// casting. Failures are ignored.
		    	if (RemoteConfig.bool("video_preload_on_tap") == true) {
		    		try {
			    		if (((RemoteConfig.bool("video_preload_cellular") == true && SDKHelper.isConnected(this)) || SDKHelper.isWIFI(this)) && item != null && !PhotoUtils.isDLNA(item.m_data) && "video".equals(item.get("type"))) {
			    			String name = (String)item.get("name");
		    	    		if (!(name != null && (name.toLowerCase().endsWith(".mpg") || name.toLowerCase().endsWith(".mpeg"))) && !VideoUtils.isVLC(this, name) && !CastActivity.isCasting())
		    	    			new PreloadVideoTask(this, item).execute();
			    		}
		    		}
		    		catch (Throwable t) {
		    			
		    		}
		    	}
				Intent intent = new Intent();
				intent.setClass(this, GalleryActivity.class);
				intent.putExtra("account", getBravazo().getAccount());
				intent.putExtra("album", album);
				// The gallery opens on the root album at selection 0, with the tapped item's id
				// passed as selectedImage.
				intent.putExtra("selection", 0);
				intent.putExtra("selectedImage", (String)item.get("id"));
				startActivityFromChild(this, intent, 202, ActivityOptions.makeScaleUpAnimation(view, 0,  0, view.getWidth(), view.getHeight()).toBundle());
			}
		}
		return;
	}
	
    /**
     * Falls back to the non-cast menu if inflating the cast menu throws. On TV, search, slideshow,
     * refresh and settings are always shown with text, each title prefixed with a space.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        try {
        	if (shouldUseCastMenu() == false) {
                inflater.inflate(R.menu.selectaccountmenu_noncast, menu);
        	}
        	else {
	            inflater.inflate(R.menu.selectaccountmenu, menu);
	            createCastButton(menu);
        	}
        }
        catch (Throwable t) {
        	Bravazo.log("error creating cast containing menu", t);
            inflater.inflate(R.menu.selectaccountmenu_noncast, menu);
        }
        if (SDKHelper.isTV(this)) {
	        MenuItem item = menu.findItem(R.id.search);
	        item.setTitle(" " + item.getTitle());
	        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	
	        item = menu.findItem(R.id.slideshow);
	        item.setTitle(" " + item.getTitle());
	        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	
	        item = menu.findItem(R.id.refresh);
	        item.setTitle(" " + item.getTitle());
	        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	
	        item = menu.findItem(R.id.settings);
	        item.setTitle(" " + item.getTitle());
	        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        return true;
    }
	
    /**
     * Send logs, accounts, uploads, hide and new album are always hidden here; settings shows only
     * on TV, and search hides when showFilter is false.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		prepareCastButton(menu);
		
        MenuItem item;
        item = menu.findItem(R.id.sendLogs);
        item.setVisible(false);

        item = menu.findItem(R.id.accounts);
        item.setVisible(false);

        item = menu.findItem(R.id.uploads);
        item.setVisible(false);
        
        menu.findItem(R.id.hide).setVisible(false);
        menu.findItem(R.id.newalbum).setVisible(false);
        menu.findItem(R.id.accounts).setVisible(false);
        
        menu.findItem(R.id.settings).setVisible(SDKHelper.isTV(this));
        
        if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("showFilter", true) == false) {
	        item = menu.findItem(R.id.search);
	        item.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    public Bravazo getBravazo() {
    	return m_bravazo;
    }
    
	/**
	 * On TV with scrollToTop, Back first jumps to the top when the selection is at position 1 or
	 * later in list mode, or 5 or later in grid mode, unless the screen resumed less than
	 * last_resume_on_back2 ms ago. Otherwise Back closes an open search bar before leaving.
	 */
	public void onBackPressed() {
		GridView gridView = (GridView)getListView();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Example: a grid with item 7 selected, long after resume, jumps to item 0 and stays on
		// this screen.
		int minPosition  = LocalTabHelper.isList(getBaseContext()) ? 1 : 5;
		if (SDKHelper.isTV(this) && preferences.getBoolean("scrollToTop", false) && System.currentTimeMillis() - mLastResume > RemoteConfig.number("last_resume_on_back2") && gridView != null && gridView.getSelectedItemPosition() >= minPosition) {
			gridView.setSelection(0);
			return;
		}
		if (findViewById(R.id.search_layout).getVisibility() == View.VISIBLE) {
			onSearch(true);
		}
		else
        	super.onBackPressed();
	}
	private void showKeyboard(final View view) {
		final InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(view, 0);
  	}
    
	private void hideKeyboard() {
		final InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(m_searchField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
  	}

	private void onSearch() {
		onSearch(false);
	}
	
	/**
	 * Switches between the search bar and the sort header. Closing clears the text and filter and
	 * hides the keyboard. Opening, unless closeOnly, focuses the field and shows the keyboard.
	 * Each switch recalculates the header sizes after the next layout pass.
	 */
	private void onSearch(boolean closeOnly)
	{
		Analytics.logTrialAction(this, "search");
		final View searchLayout = findViewById(R.id.search_layout);
		final View sortLayout = findViewById(R.id.sort_layout);
		if (searchLayout.getVisibility() == View.VISIBLE)
		{
			searchLayout.setVisibility(View.GONE);
			if (getListAdapter() != null)
			{
				m_searchField.setText("");
				((AlbumListAdapter)getListAdapter()).filter("");
			}
			hideKeyboard();
			sortLayout.setVisibility(View.VISIBLE);
			ViewTreeObserver vto = sortLayout.getViewTreeObserver();
			if (vto.isAlive())
			{
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
				{
					@Override
					public void onGlobalLayout() 
					{
						sortLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						recalculateHeaderSizes();
					}
				});
			}
		}
		else
		{
			if (!closeOnly)
			{
				sortLayout.setVisibility(View.GONE);
				searchLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.searchField).requestFocus();
				showKeyboard(m_searchField);
				
				ViewTreeObserver vto = searchLayout.getViewTreeObserver();
				if (vto.isAlive())
				{
					vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
					{
						@Override
						public void onGlobalLayout() 
						{
							searchLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							recalculateHeaderSizes();
						}
					});
				}
			}
		}
	}

	/**
	 * Without an account, any menu item leads to login, which on a phone finishes this screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		if (m_bravazo == null || m_bravazo.getAccount() == null)
		{
			startNewAccount();
			return true;
		}
		
		return handleOptionSelected(item.getItemId());
	}
	
	/**
	 * MENU key events go straight to onKeyDown or onKeyUp, bypassing the superclass dispatch; all
	 * other keys take the normal path.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{
		int code = event.getKeyCode();
		boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
		
		if (code == KeyEvent.KEYCODE_MENU)
		{
			if (down)
				return onKeyDown(code, event);
			else
				return onKeyUp(code, event);
		}
		return super.dispatchKeyEvent(event);
	}
	/**
	 * MENU opens the overflow sheet and the media play keys run the slideshow action, each through
	 * handleOptionSelected like the menu items.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		switch (keyCode)
        {
	        case KeyEvent.KEYCODE_MENU:
				handleOptionSelected(R.id.overflow);
				return true;

	        case KeyEvent.KEYCODE_MEDIA_PLAY:
	        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:    		
				handleOptionSelected(R.id.slideshow);
				return true;

        	default:
        		return super.onKeyDown(keyCode, event);
        }
	}
	
	/**
	 * Returns true for each id it handles and false for any other, so callers can fall back. Most
	 * actions check entitlement and open the purchase screen when it is missing.
	 */
	public boolean handleOptionSelected(int id)
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		switch (id)
		{
			case R.id.settings:
				Analytics.logEvent("action_settings");
				if (m_bravazo != null)
				{
					Intent prefsIntent = new Intent(this, SettingsActivity.class);
					prefsIntent.putExtra("account", m_bravazo.getAccount());
					startActivityForResult(prefsIntent, 202);
				}
				return true;
			
			case R.id.search:
				Analytics.logEvent("action_search");
				if (IAP.isEntitled(this))
					onSearch();
				else
					IAP.show(this);
				return true;
				
			case R.id.refresh:
				Analytics.logEvent("action_refresh");
				// size is -1 without an adapter. RefreshUtils decides from it and the tab's
				// refresh key whether the reload actually happens.
				BaseAdapter ba = (BaseAdapter)getListView().getAdapter();
				int size = ba != null ? ba.getCount() : -1;
				if (RefreshUtils.shouldForegroundRefresh(this, LocalTabHelper.refreshVariable(this, LocalTabHelper.activeTab(this)), size))
					refresh();
				return true;
				
			case R.id.sendLogs:
				m_progressDialog = MyProgressDialog.show(this, getString(R.string.app_name), "Sending Logs", true, false);
				new SendLogsAsyncTask(this).execute();
				return true;
				
			case R.id.slideshow:
				Analytics.logEvent("action_slideshow");
				// The business-upgrade prompt wins over everything outside NFOLIO. Entitled trial
				// users may see a purchase offer instead of the slideshow when IAP allows it on
				// slideshow.
				if (!Constants.NFOLIO && IAP.promptBusinessUpgrade(this))
					IAP.show(this, true);
				else if (IAP.isEntitled(this))
				{
					if (IAP.isTrial(this) && IAP.canShowOnSlideshow(this))
						IAP.showOnSlideshow(this);
					else
						startSlideshow();
				}
				else
					IAP.show(this);
				return true;
				
			case R.id.uploads:
				if (IAP.isEntitled(this))
					startActivity(new Intent(this, UploaderActivity.class));
				else
					IAP.show(this);
				return true;
			
			case R.id.newalbum:
				if (IAP.isEntitled(this))
				{
					Intent intent = new Intent(this, CreateAlbumActivity.class);
					intent.putExtra("account", m_bravazo.getAccount());
					intent.putExtra("basePath", SDKHelper.getSessionString(this, "startingLocation", "root"));
					intent.putExtra("baseTitle", SDKHelper.getSessionString(this, "startingLocationLabel", "/"));
					startActivityForResult(intent, Constants.ACTIVITY_CREATE);
				}
				else
					IAP.show(this);
				return true;
				
			case R.id.accounts:
				if (IAP.isEntitled(this))
				{
					startActivity(new Intent(this, AccountsActivity.class));
				} else
					IAP.show(this);
				return true;
			
			// Hidden albums are toggled by flipping hideAlbums, which onCreate resets to true, and
			// reloading without the immediate dialog.
			case R.id.hide:
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("hideAlbums", !prefs.getBoolean("hideAlbums", true));
				SDKHelper.commit(editor);
				populateList(false, LocalTabHelper.activeTab(this));
				return true;
			}

			// Builds the overflow sheet. Most rows delegate to other actions or header buttons,
			// and visibility depends on build flag, read-only settings, TV and tab.
			case R.id.overflow:
			{                  
				Analytics.logEvent("action_overflow");
				final BottomSheetDialog sheet = new BottomSheetDialog(this, R.style.BottomSheetDialog);
				final View sheetView = getLayoutInflater().inflate(R.layout.account_bottomsheet, null);
				
				if (SDKHelper.isTV(this))
				{
					int pad = prefs.getInt("calibrate", 0) + 2;
					sheetView.setPadding(pad, pad, pad, pad);
					View v = sheetView.findViewById(R.id.nested_layout);
					if (v != null)
						v.setPadding(SDKHelper.scaleToDPI(this, 8), 0, SDKHelper.scaleToDPI(this, 8), 0);
				}

				((TextView)sheetView.findViewById(R.id.bottom_sheet_header_title)).setText(R.string.app_name);
				((TextView)sheetView.findViewById(R.id.bottom_sheet_header_title)).setTextAppearance(R.style.TitleTextAppearance);
				((ImageView)sheetView.findViewById(R.id.bottom_sheet_header_icon)).setImageResource(R.drawable.icon);
				sheetView.findViewById(R.id.action_sendlogs).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
					handleOptionSelected(R.id.sendLogs);
					sheet.dismiss();
				}});
				if (!Constants.DEBUG_EMAIL)
					sheetView.findViewById(R.id.action_sendlogs).setVisibility(View.GONE);
				// Sort and grid rows click the header buttons wired in initHeader, so the logic
				// lives in one place.
				sheetView.findViewById(R.id.action_sort).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
					Analytics.logEvent("action_sort");
					View sb = findViewById(R.id.sort_button);
					if (sb != null)
						sb.callOnClick();
					sheet.dismiss();
				}});
				sheetView.findViewById(R.id.action_grid).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
					Analytics.logEvent("layout_button");
					View sb = findViewById(R.id.layout_button);
					if (sb != null)
						sb.callOnClick();
					sheet.dismiss();
				}});
				// The grid switch starts on in grid mode; toggling it clicks the row, which clicks
				// the layout button.
				boolean list = LocalTabHelper.isList(getBaseContext());
				((BottomSheetItem)sheetView.findViewById(R.id.action_grid)).setSwitchListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						sheetView.findViewById(R.id.action_grid).callOnClick();
					}}, !list);

				sheetView.findViewById(R.id.action_new_folder).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
					Analytics.logEvent("action_new_folder");
					handleOptionSelected(R.id.newalbum);
					sheet.dismiss();
				}});
				// New folder is offered only outside NFOLIO, on non-TV service tabs that are not
				// read-only.
				if (Constants.NFOLIO || prefs.getBoolean("readonly", false) || 
					(SDKHelper.isTV(this) || 
							!LocalTabHelper.isServicePhotos(this)))
					sheetView.findViewById(R.id.action_new_folder).setVisibility(View.GONE);
				
				sheetView.findViewById(R.id.action_uploads).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
					Analytics.logEvent("action_uploads");
					Analytics.logTrialAction(SelectAlbumActivity.this, "upload");
					handleOptionSelected(R.id.uploads);
					sheet.dismiss();
				}});
				// Uploads are offered only on non-TV service tabs with neither readonly nor
				// force_read_only set.
				if (SDKHelper.isTV(this) || prefs.getBoolean("readonly", false) || prefs.getBoolean("force_read_only", false) || 
					 !LocalTabHelper.isServicePhotos(this))
					sheetView.findViewById(R.id.action_uploads).setVisibility(View.GONE);
				
				sheetView.findViewById(R.id.action_showhidden).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
					Analytics.logEvent("action_showhidden");
					handleOptionSelected(R.id.hide);
					sheet.dismiss();
				}});
				// The show-hidden switch starts on when hidden albums are being shown, that is,
				// when hideAlbums is false.
				boolean hideAlbums = prefs.getBoolean("hideAlbums", true);
				((BottomSheetItem)sheetView.findViewById(R.id.action_showhidden)).setSwitchListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						sheetView.findViewById(R.id.action_showhidden).callOnClick();
					}}, !hideAlbums);
				sheetView.findViewById(R.id.action_forceoffline).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
					Analytics.logEvent("action_forceoffline");
					Intent in = new Intent();
					in.setClass(SelectAlbumActivity.this, SyncStatsActivity.class);
					in.putExtra("startSync", true);
					startActivity(in);					
					sheet.dismiss();
				}});
				// Force offline is hidden in NFOLIO builds and when synchronize is off; the
				// first-run defaults store synchronize as false.
				if (!prefs.getBoolean("synchronize", true) || Constants.NFOLIO)
					sheetView.findViewById(R.id.action_forceoffline).setVisibility(View.GONE);
				sheetView.findViewById(R.id.action_addbusiness).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
					Analytics.logEvent("action_addbusiness");
					IAP.show(SelectAlbumActivity.this, true);					
					sheet.dismiss();
				}});
				sheetView.findViewById(R.id.action_addbusiness).setVisibility(View.GONE);
				sheetView.findViewById(R.id.action_accounts).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
					Analytics.logEvent("action_accounts");
					sheet.dismiss();
					// Opens the same account sheet as the toolbar icon, after closing this one.
					mAccountsListener.onClick(v);
				}});
				if (LocalTabHelper.isLocalPhotos(this))
				{
					((BottomSheetItem)sheetView.findViewById(R.id.action_accounts)).setText(getResources().getString(com.bravazo.sharedlibrary.R.string.local_storage_location));
					((BottomSheetItem)sheetView.findViewById(R.id.action_accounts)).setImageResource(R.drawable.ic_local_storage);
				}
				else if (LocalTabHelper.isNetworkPhotos(this))
				{
					((BottomSheetItem)sheetView.findViewById(R.id.action_accounts)).setText(getResources().getString(com.bravazo.sharedlibrary.R.string.network_shares_location));
					((BottomSheetItem)sheetView.findViewById(R.id.action_accounts)).setImageResource(R.drawable.ic_network);			
				}
				
				sheetView.findViewById(R.id.action_changelocation).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
					Analytics.logEvent("action_changelocation");
					sheet.dismiss();
					Intent in = new Intent();
					in.setClass(SelectAlbumActivity.this, AlbumSelector.class);
					in.putExtra("action", AlbumSelector.ACTION_SET_STARTING_FOLDER);
					startActivityForResult(in, 202);						
				}});
				// Change location is hidden when hide_starting_setting or enable_local_photos is
				// set; the first-run defaults set both to true.
				if (prefs.getBoolean("hide_starting_setting", false) || prefs.getBoolean("enable_local_photos", false))
					sheetView.findViewById(R.id.action_changelocation).setVisibility(View.GONE);
				
				sheetView.findViewById(R.id.action_settings).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
					handleOptionSelected(R.id.settings);
					sheet.dismiss();
				}});
				sheetView.findViewById(R.id.action_refresh).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
					Analytics.logEvent("action_refresh");
					sheet.dismiss();
					refresh();
				}});
				sheetView.findViewById(R.id.action_refresh).setVisibility(View.VISIBLE);
				
				sheet.setContentView(sheetView);
				sheet.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
				sheet.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						sheetView.findViewById(R.id.action_settings).requestFocus();
					}
				});
				sheet.show();
		        return true;
			}
		}
		return false;
	}

	/**
	 * Collects the albums a slideshow plays for one tab. The list is empty when the tab's share,
	 * device or local permission is missing. Local, network and DLNA tabs use the root albums;
	 * other tabs use the starting albums. Both honour a saved selection, and without one they add
	 * a folder album for the starting location.
	 */
	public static List<SnapAlbum> buildSlideshowForTab(Context context, Bravazo bravazo, int photosType) throws UserException
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		List<SnapAlbum> albums = new ArrayList<SnapAlbum>();
		// Each clause passes unless its tab lacks the needed connection or permission, so only the
		// matching tab is checked.
		if ((photosType != LocalTabHelper.TYPE_NETWORK || LoadSMBPhotos.activeConnection(context) != null) && (photosType != LocalTabHelper.TYPE_DLNA || DLNADiscoverConnections.activeConnection(context) != null) && (photosType != LocalTabHelper.TYPE_LOCAL || LoadLocalPhotos.hasLocalPhotosPermission(context)))
		{
			if (photosType == LocalTabHelper.TYPE_NETWORK || photosType == LocalTabHelper.TYPE_LOCAL || photosType == LocalTabHelper.TYPE_DLNA)
			{
				SnapAlbum[] locals = bravazo.getRootAlbums(context, 0, false, photosType);

				HashMap<Integer, Integer> selected = new HashMap<Integer, Integer>();

				// A nonzero selectAlbumVariable means a saved selection exists. slideshowLoad then
				// fills selected, and an empty map keeps every album.
				if (prefs.getInt(LocalTabHelper.selectAlbumVariable(context, photosType), 0) != 0)
					AlbumListAdapter.slideshowLoad(context, selected, locals, photosType);

				// ix counts every entry, album or not, so the keys compared are positions in the
				// locals array.
				int ix = 0;
				for (SnapImage al : locals)
				{
					if (al instanceof SnapAlbum || al.isAlbum())
					{
						if (selected.isEmpty() || selected.containsKey(ix))
						{
							if (al instanceof SnapAlbum)
								albums.add((SnapAlbum) al);
							else
								albums.add(al.toAlbum());
						}
					}
					++ix;
				}
				// Without a saved selection, a folder album for the tab's starting location is
				// added after the root albums.
				if (prefs.getInt(LocalTabHelper.selectAlbumVariable(context, photosType), 0) == 0 )
				{
					String start = LocalTabHelper.getLocalStartingLocation(context, photosType, "root");
					SnapAlbum rootAlbum = new SnapAlbum();
					rootAlbum.put("id", start);
					rootAlbum.put("type", "folder");
					rootAlbum.put(PhotoUtils.getPROP_LOCAL_TYPE(), photosType);

					// Network roots carry the active SMB connection's details, and the other local
					// tabs get path '/'.
					if (photosType == LocalTabHelper.TYPE_NETWORK)
					{
						LoadSMBPhotos.loadIntoAlbumMap(context, rootAlbum.m_data);
					}
					else
					{
						rootAlbum.put("path", "/");
					}
					albums.add(rootAlbum);
				}
			}
			else
			{
				// Service tabs use the starting albums; a null result leaves the list empty.
				SnapAlbum[] sas = bravazo.getStartingAlbums(context, false, photosType);
				if (sas != null)
				{
					if (prefs.getInt(LocalTabHelper.selectAlbumVariable(context, photosType), 0) == 0 )
					{
						for (SnapAlbum sa : sas)
						{
							if (!SnapAlbumOperations.isOtherAlbum(sa))
								albums.add(sa);
						}
						String root = SDKHelper.getSessionString(context, "startingLocation", "root");
						// Top-level locations are '/', 'root', or any id containing '_root'; for
						// these a root album titled with that location is added.
						if (root.equals("/") || root.equals("root") || root.contains("_root"))
						{
							SnapAlbum rootAlbum = new SnapAlbum();
							rootAlbum.put("id", "root");
							rootAlbum.put("type", "folder");
							rootAlbum.put("title", root);
							albums.add(rootAlbum);
						}
					}
					else
					{
						HashMap<Integer, Integer> selected = new HashMap<Integer, Integer>();

						AlbumListAdapter.slideshowLoad(context, selected, sas, photosType);

						int ix = 0;
						for (SnapImage al : sas)
						{
							if (al instanceof SnapAlbum || al.isAlbum())
							{
								if (selected.isEmpty() || selected.containsKey(ix))
								{
									if (al instanceof SnapAlbum)
										albums.add((SnapAlbum) al);
									else
										albums.add(al.toAlbum());
								}
							}
							++ix;
						}
					}
				}
			}
		}
		return albums;
	}
	/**
	 * Counts the slideshow, shows a loading dialog, builds the album list and hands it to
	 * StartSlideshowTask. Any failure is logged and the dialog is dismissed.
	 */
	private void startSlideshow()
	{
		try
		{
			IAP.incrementSlideshow(this);

			stopProgress();
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

			Bravazo.log("Dana - start slideshow start progress");
			m_progressDialog = MyProgressDialog.show(this, getString(com.bravazo.gfolio.R.string.menu_slideshow), getString(com.bravazo.sharedlibrary.R.string
					.loading_photo_data), true, true);

			// Combined mode merges local and network albums with DLNA albums in NFOLIO builds, or
			// with service albums otherwise; tabs without a connection contribute nothing.
			if ( prefs.getBoolean("slideshowCombineSources", false) )
			{
				List<SnapAlbum> albums = buildSlideshowForTab(getBaseContext(), m_bravazo, LocalTabHelper.TYPE_LOCAL);
				List<SnapAlbum> networkAlbums = buildSlideshowForTab(getBaseContext(), m_bravazo, LocalTabHelper.TYPE_NETWORK);
				List<SnapAlbum> dlnaAlbums = new ArrayList<SnapAlbum>();
				List<SnapAlbum> serviceAlbums = new ArrayList<SnapAlbum>();
				if ( Constants.NFOLIO )
					dlnaAlbums = buildSlideshowForTab(getBaseContext(), m_bravazo, LocalTabHelper.TYPE_DLNA);
				else
					serviceAlbums = buildSlideshowForTab(getBaseContext(), m_bravazo, LocalTabHelper.TYPE_SERVICE);
				List<SnapAlbum> allAlbums = new ArrayList<SnapAlbum>();
				allAlbums.addAll(albums);
				allAlbums.addAll(networkAlbums);
				allAlbums.addAll(dlnaAlbums);
				allAlbums.addAll(serviceAlbums);

				Bravazo.log("Dana - starting slideshow with " + albums.size() + " local, " + networkAlbums.size() + " network, " + serviceAlbums.size() + " service albums");
				new StartSlideshowTask(this, getBravazo(), allAlbums, true).execute();
			}
			else
			{
				// Local, network and DLNA tabs use buildSlideshowForTab; the service tab is
				// assembled below from the live list or the starting albums.
				int photosType = LocalTabHelper.activeTab(this);
				if (photosType == LocalTabHelper.TYPE_LOCAL || photosType == LocalTabHelper.TYPE_NETWORK || photosType == LocalTabHelper.TYPE_DLNA)
				{
					List<SnapAlbum> albums = buildSlideshowForTab(getBaseContext(), m_bravazo, photosType);
					new StartSlideshowTask(this, getBravazo(), albums, true).execute();
				}
				else
				{
					// Without a saved selection, the starting albums not marked 'other' are used;
					// an 'other' album is kept only when it is the starting location itself.
					if (prefs.getInt(LocalTabHelper.selectAlbumVariable(this, photosType), 0) == 0 )
					{
						SnapAlbum[] sas = m_bravazo.getStartingAlbums(this, false, LocalTabHelper.activeTab(this));
						if (sas != null)
						{
							String start = SDKHelper.getSessionString(this, "startingLocation", "root");
							SDKHelper.getSessionString(this, "startingLocationLabel", "");
							if (!LocalTabHelper.isServicePhotos(this))
							{
								start = LocalTabHelper.getLocalStartingLocation(this, "root");
								LocalTabHelper.getLocalStartingLocationTitle(this, "");
							}
							List<SnapAlbum> albums = new ArrayList<SnapAlbum>(sas.length);
							for (SnapAlbum sa : sas)
							{
								if (!SnapAlbumOperations.isOtherAlbum(sa) || start.equals(sa.get("id")))
									albums.add(sa);
							}
							// Unlike buildSlideshowForTab, only '/' and 'root' add a root album
							// here; ids containing '_root' do not.
							if (start.equals("/") || start.equals("root"))
							{
								SnapAlbum rootAlbum = new SnapAlbum();
								rootAlbum.put("id", "root");
								rootAlbum.put("type", "folder");
								rootAlbum.put("title", start);
								if (!LocalTabHelper.isServicePhotos(this))
								{
									rootAlbum.put(PhotoUtils.getPROP_LOCAL_TYPE(), LocalTabHelper.activeTab(this));
									if (LocalTabHelper.isNetworkPhotos(this))
										LoadSMBPhotos.loadIntoAlbumMap(this, rootAlbum.m_data);
								}
								albums.add(rootAlbum);
							}

							new StartSlideshowTask(this, getBravazo(), albums, true).execute();
						}
						else
						{
							// No starting albums means no slideshow, so the dialog is dismissed.
							stopProgress();
						}
					}
					else
					{
						// With a saved selection, the albums come from the adapter, else the
						// preset array, else a fresh root album fetch.
						ListAdapter adapter = getListAdapter();
						SnapImage[] albums = null;
						if (adapter instanceof AlbumListAdapter)
						{
							albums = ((AlbumListAdapter) adapter).getAlbums();
						}
						else
						{
							albums = m_albums;
							if (albums == null)
							{
								albums = m_bravazo.getRootAlbums(this, 0, false, LocalTabHelper.activeTab(this));
							}
						}
						HashMap<Integer, Integer> selected = new HashMap<Integer, Integer>();

						// The selection keys are positions in this array, so it must be in the
						// same order as when the selection was saved.
						AlbumListAdapter.slideshowLoad(this, selected, albums, photosType);

						int ix = 0;
						List<SnapAlbum> slideshowAlbums = new ArrayList<SnapAlbum>();
						for (SnapImage al : albums)
						{
							if (al instanceof SnapAlbum || al.isAlbum())
							{
								if (selected.isEmpty() || selected.containsKey(ix))
								{
									if (al instanceof SnapAlbum)
										slideshowAlbums.add((SnapAlbum) al);
									else
										slideshowAlbums.add(al.toAlbum());
								}
							}
							++ix;
						}
						new StartSlideshowTask(this, getBravazo(), slideshowAlbums, true).execute();
					}
				}
			}
		}
		catch (Throwable e)
		{
			Bravazo.log("", e);
			stopProgress();
		}
	}

	/** A long press on an album offers the actions below: hide it (or show it again while hidden ones are shown), save it to the device, delete it. */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// m_position is recorded before the menu shows, because the item handlers run later and
		// have no menu info of their own.
		super.onCreateContextMenu(menu, v, menuInfo);
		m_position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		// An album's hidden state is the boolean under 'a' plus its id, so id 'abc' uses key
		// 'aabc'.
		boolean hidden = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("a" + ((SnapImage) getListAdapter().getItem(m_position)).get("id"), false);
		menu.add(Menu.NONE, hidden ? com.bravazo.gfolio.R.id.unhide : com.bravazo.gfolio.R.id.hide, Menu.NONE, hidden ? R.string.menu_unhide : R.string.menu_hide);
		menu.add(Menu.NONE, com.bravazo.gfolio.R.id.save, Menu.NONE, R.string.menu_savelocally);
		menu.add(Menu.NONE, com.bravazo.gfolio.R.id.delete, Menu.NONE, R.string.menu_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		SnapImage si = null;
		// Context menu
		switch (item.getItemId())
		{
			// Saving asks for confirmation first. The folder name is the title with every '/'
			// replaced by a space, so '2020/Trip' becomes '2020 Trip'.
			case com.bravazo.gfolio.R.id.save:
				si = (SnapImage) getListAdapter().getItem(m_position);
				String albumName = ((String) si.get("title")).replace("/", " ");

				new File(SDKHelper.getDownloadDirectory(this), albumName);
				String message = getString(com.bravazo.sharedlibrary.R.string.download_folder_sure);

				MaterialDialog mdialog = new MaterialDialog.Builder(this)
						.title(com.bravazo.gfolio.R.string.menu_savelocally)
						.content(message)
						.positiveText(com.bravazo.gfolio.R.string.dialog_yes)
						.onPositive(new MaterialDialog.SingleButtonCallback()
						{
							@Override
							public void onClick(MaterialDialog dialog, DialogAction which)
							{
								onSave();
							}
						})
						.negativeText(com.bravazo.gfolio.R.string.dialog_no)
						.build();
				mdialog.getWindow().setBackgroundDrawableResource(com.bravazo.gfolio.R.drawable.dialog_corners);
				mdialog.show();

				return (true);
			case com.bravazo.gfolio.R.id.delete:
			{
				si = (SnapImage) getListAdapter().getItem(m_position);
				// Deletion is handed to ImageContextMenu.delete with the item's id.
				ImageContextMenu.delete(this, m_bravazo, true, (String) si.get("id"), null);
				return (true);
			}
			case com.bravazo.gfolio.R.id.hide:
			{
				si = (SnapImage) getListAdapter().getItem(m_position);

				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				String path = (String) si.get("id");
				SharedPreferences.Editor editor = prefs.edit();
				// Hiding stores the flag and commits it before the reload, so GetAlbumsAsyncTask
				// sees it.
				editor.putBoolean("a" + path, true);
				SDKHelper.commit(editor);
				if (getListView() != null && getListView().getAdapter() != null)
					new GetAlbumsAsyncTask(this, false, true, LocalTabHelper.activeTab(this)).execute();
				return (true);
			}
			case com.bravazo.gfolio.R.id.unhide:
			{
				si = (SnapImage) getListAdapter().getItem(m_position);
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				String path = (String) si.get("id");
				SharedPreferences.Editor editor = prefs.edit();
				// Unhiding writes false instead of removing the key.
				editor.putBoolean("a" + path, false);
				SDKHelper.commit(editor);
				if (getListView() != null && getListView().getAdapter() != null)
					new GetAlbumsAsyncTask(this, false, true, LocalTabHelper.activeTab(this)).execute();
				return (true);
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Code 1 continues a pending save once storage permission is granted. Code 2 switches to the
	 * local tab once photo permission is granted and the tab helper exists.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (requestCode == 1)
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				onSavePermission();
			}
		}
		else if ( requestCode == 2)
		{
			if (mLocalTabHelper != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				Analytics.logEvent("local_permission");
				mLocalTabHelper.selectTab(LocalTabHelper.TYPE_LOCAL);
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}



	/**
	 * Below API 29, writing to shared storage needs WRITE_EXTERNAL_STORAGE. When it is missing,
	 * the request's result returns under code 1, and onRequestPermissionsResult then calls
	 * onSavePermission.
	 */
	public void onSave()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		}
		else
		{
			onSavePermission();
		}
	}

	/**
	 * Uses m_position from the long-press, so it saves the item the menu was opened on.
	 */
	public void onSavePermission()
	{
		SnapImage item = (SnapImage) getListAdapter().getItem(m_position);
		// Non-album items are saved as single images against the root photos album.
		if (!(item instanceof SnapAlbum) && !item.isAlbum())
		{
			// A photo of the list is saved by itself.
			m_progressDialog = ImageContextMenu.saveImage(this, getBravazo(), SnapAlbumOperations.getRootPhotos(this), item);
			return;
		}
		SnapAlbum sai = (item instanceof SnapAlbum) ? (SnapAlbum) item : item.toAlbum();

		String albumName = ((String) sai.get("title")).replace("/", " ");
		final File outputDirectory = new File(SDKHelper.getDownloadDirectory(this), albumName);

		// Albums are saved into a subfolder of the download directory named after the title, with
		// '/' replaced by spaces.
		m_progressDialog = MyProgressDialog.show(this, getResources().getString(com.bravazo.gfolio.R.string.app_name), getResources().getString(com.bravazo.gfolio.R.string.savingtext), true, true);
		final SaveAlbumAsyncTask task = new SaveAlbumAsyncTask(this, getBravazo(), sai, outputDirectory, m_progressDialog);
		task.execute();

		// Cancelling the dialog cancels the save task, interrupting it if running.
		m_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				task.cancel(true);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Bravazo state is cleaned up before the album is opened.
		m_bravazo.cleanup();
		launchAlbum(view, (SnapImage) ((BaseAdapter) getListView().getAdapter()).getItem(position));
	}



	/**
	 * Stops the adapter's loading work and restarts both thumbnail task queues.
	 */
	public void cancelTasks()
	{
		ListAdapter la = getListAdapter();
		if (la instanceof AlbumListAdapter)
		{
			((AlbumListAdapter) la).cancel();
		}
		ThumbBaseAsyncTask.restart();
		SMBThumbBaseAsyncTask.restart();
	}

	/**
	 * Used by pull-to-refresh, menus, sheets, wizard callbacks and child results. It is always an
	 * immediate reload of the active tab and never runs displayIntroDialog.
	 */
	@Override
	public void refresh()
	{
		populateList(true, LocalTabHelper.activeTab(this));
	}

	@Override
	public void castStarted()
	{
		castLogo();
	}
	/**
	 * Fast scroll is always off on TV. Elsewhere it turns on only while the user scrolls a list
	 * longer than 20 items, or a grid longer than 30; while tracking, it labels the header with
	 * the top visible item's sort key. Any scroll that is not idle also collapses the tab bar.
	 */
	public void enableFastScroll(AbsListView grid)
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		final boolean fastScroll = !SDKHelper.isTV(this);

		grid.setFastScrollEnabled(false);

		grid.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			// Per-listener state: set while scrolling a long list, cleared when scrolling stops.
			boolean track = false;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				if (mLocalTabHelper != null && scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
					mLocalTabHelper.collapseForScroll();

				if (fastScroll)
				{
					boolean isList = LocalTabHelper.isList(getBaseContext());
					// Example: a grid of 25 albums never tracks, so the header keeps showing the
					// sort name.
					int flimit = isList? 20 : 30;
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE || grid.getCount() <= flimit)
					{
						track = false;
						fillSortHeader();
					}
					else
					{
						track = true;
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
								 int totalItemCount)
			{
				if (fastScroll && track)
				{
					// At the top with swipe-to-refresh on, fast scroll is switched off again and
					// the normal header comes back.
					if (firstVisibleItem == 0 && prefs.getBoolean("swipeToRefresh", true))
					{
						grid.setFastScrollEnabled(false);
						fillSortHeader();
					}
					else
					{
						grid.setFastScrollEnabled(true);
						// Items that are not SnapImage restore the header; a null sort string
						// leaves the last label in place.
						Object obj = grid.getItemAtPosition(firstVisibleItem);
						if ( obj instanceof SnapImage)
						{
							String section = ((SnapImage)(obj)).getStringForSort(mCurrentSort);
							if (section != null)
								updateScrollIndexLayout(section);
						}
						else
						{
							fillSortHeader();
						}
					}
				}
			}
		});
	}

	/**
	 * The TV counterpart of the scroll label: it shows the selected item's sort key while the grid
	 * has focus, and otherwise restores the header.
	 */
	public void showFastScrollPosition()
	{
		GridView grid = (GridView) getListView();
		if (grid != null)
		{
			int position = grid.getSelectedItemPosition();
			if (position >= 0 && grid.hasFocus())
			{
				Object obj = grid.getItemAtPosition(position);
				if ( obj instanceof SnapImage) {
					String section = ((SnapImage) (obj)).getStringForSort(mCurrentSort);
					if (section != null)
						updateScrollIndexLayout(section);
				}
				else
				{
					fillSortHeader();
				}
			}
			else
			{
				fillSortHeader();
			}
		}
	}

	/**
	 * Fields 0 and 12, labelled name and default in fillSortHeader, have their arrows flipped
	 * relative to the other fields.
	 */
	public boolean reverseIndicator(int sort)
	{
		return (sort == 0 ||  sort == 12);
	}

	/**
	 * Has an empty body in this class; the banner, search and header toggles still call it after
	 * each layout change.
	 */
	public void recalculateHeaderSizes()
	{}

 }
