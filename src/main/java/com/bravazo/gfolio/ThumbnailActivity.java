/*
 * Shows one album's images as a thumbnail grid or a single-column list, with sort, favorites and
 * tag filters, text search, multiselect actions and an overflow sheet of album actions. Loading
 * goes through GetImagesAsyncTask, whose result reaches populate. populate builds the adapter,
 * wires item clicks to open subfolders, videos or the gallery viewer, and may start a background
 * refresh. Sort choices live in shared preferences under per-tab keys, optionally suffixed by the
 * album id, and sort or filter changes trigger a reload. For DLNA albums, refreshed snapshots
 * arrive through a listener, are versioned by generation and revision counters under a lock, and
 * are applied on the UI thread only while the activity is resumed.
 */
package com.bravazo.gfolio;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.bravazo.gfolio.adapters.GalleryListAdapter;
import com.bravazo.gfolio.adapters.ListItemAdapter;
import com.bravazo.gfolio.adapters.SharedImageAdapter;
import com.bravazo.gfolio.adapters.ThumbnailListAdapter;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.SnapAlbumOperations;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.gfolio.tasks.DLNAThumbGetImageAsyncTask;
import com.bravazo.gfolio.tasks.DeleteAsyncTask;
import com.bravazo.gfolio.tasks.GetAlbumImageAsyncTask;
import com.bravazo.gfolio.tasks.GetImageAsyncTask;
import com.bravazo.gfolio.tasks.GetImagesAsyncTask;
import com.bravazo.gfolio.tasks.PlayVideoTask;
import com.bravazo.gfolio.tasks.PreloadVideoTask;
import com.bravazo.gfolio.tasks.RenameAsyncTask;
import com.bravazo.gfolio.tasks.SMBGetImageAsyncTask;
import com.bravazo.gfolio.tasks.SaveAlbumAsyncTask;
import com.bravazo.gfolio.tasks.SendLogsAsyncTask;
import com.bravazo.gfolio.tasks.StartSlideshowTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.DLNAItem;
import com.bravazo.sharedlibrary.DLNALoadMedia;
import com.bravazo.sharedlibrary.DialogUtils;
import com.bravazo.sharedlibrary.ExoUtils;
import com.bravazo.sharedlibrary.FavoriteUi;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.LegacyRatingFavoriteStore;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RefreshUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.ReviewUtils;
import com.bravazo.sharedlibrary.VideoUtils;
import com.bravazo.sharedlibrary.tasks.DLNAThumbBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.SMBThumbBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.ThumbBaseAsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public class ThumbnailActivity extends CastActivity
        implements IProgress, IRefresh, ITagFilterActivity, IMediaScanner, ActivityCompat.OnRequestPermissionsResultCallback, Bravazo.DLNAAlbumRefreshListener {
    /**
     * Delayed loading-dialog timer; while it is non-null the dialog is still pending. populate and
     * stopProgress cancel and null it under mProgressLock, and the timer's UI runnable checks it
     * again under the same lock, so a load that finishes within 500 ms never shows the dialog.
     */
    private Timer mProgressTimer;
    private Bravazo m_bravazo = null;
    private SnapAlbum m_snapAlbum = null;
    private GridView m_gridView = null;
    private MaterialDialog m_progressDialog = null;
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Adapter position read by the context-menu, save and wallpaper actions to pick their item; it
     * starts at -1.
     */
    private int m_position = -1;
    private LegacyRatingFavoriteStore m_favorites = new LegacyRatingFavoriteStore();
    /**
     * Favorites filter kept as an int: 0 shows all images and any value above 0 means favorites
     * only. setFavoriteFilter writes only 0 or 1, and getRatingFilter normalises the value to 0 or
     * 1 before it goes into intents.
     */
    private int m_ratingFilter = 0;
    /**
     * Space-separated tags chosen in showTagFilter; an empty string means no tag filter. It
     * survives configuration changes through LastConfiguration.
     */
    private String m_tagFilter = "";
    private boolean m_isHidden = true;
    private MediaScannerConnection m_scanner = null;
    private boolean m_multipleSelect = false;
    /**
     * Selection state keyed by adapter position. A TreeMap keeps the keys ascending, so
     * getSelection returns images in grid order, and positions absent from the map count as
     * unselected. A fresh map is made whenever multiselect starts or ends, and after a DLNA
     * refresh the map is rebuilt by image id.
     */
    private Map<Integer, Boolean> m_selectMap = new TreeMap<Integer, Boolean>();
    /**
     * Holds the appcompat ActionMode returned by SDKHelper.startActionMode; typed as Object and
     * cast where it is finished.
     */
    private Object m_actionMode = null;
    private EditText m_searchField = null;
    /**
     * Label state of the select-all menu item: true means the next tap selects every item, false
     * means it clears them. handleOptionSelected flips it on each tap.
     */
    private boolean m_selectAll = true;

    /**
     * Guards mProgressTimer against the race between the runnable posted from the timer thread and
     * populate or stopProgress cancelling the timer.
     */
    private Object mProgressLock = new Object();

    /**
     * Wall-clock time of the last onPause. It stays 0 until the first pause, which makes onResume
     * skip its reload checks on the first resume.
     */
    private long mOnPauseTime = 0L;
    /**
     * Guards every DLNA snapshot field below plus mImagesRevision. onDLNAAlbumRefreshed may run
     * off the UI thread, while snapshots are applied and load results checked on it.
     */
    private final Object mDLNAAlbumSnapshotLock = new Object();
    /**
     * True only between onResume and onPause. While false, an arriving snapshot stays pending, and
     * onResume applies it.
     */
    private boolean mCanApplyDLNAAlbumSnapshots = false;
    private boolean mDestroyed = false;
    /**
     * Counter bumped whenever a DLNA snapshot is accepted or applied. A caller captures it with
     * captureImagesRevision and later asks canApplyImagesResult; any snapshot arrival or
     * application in between makes that check fail, so an older load result cannot overwrite newer
     * contents.
     */
    private long mImagesRevision = 0L;
    /**
     * Highest generation accepted by onDLNAAlbumRefreshed; snapshots with an equal or lower
     * generation are dropped. Starting at -1 lets any non-negative first generation through.
     */
    private long mLatestDLNAAlbumGeneration = -1L;
    /**
     * Highest generation actually shown in the grid; a posted focus request is skipped when this
     * no longer matches its own generation.
     */
    private long mAppliedDLNAAlbumGeneration = -1L;
    /**
     * At most one snapshot waits at a time; a newer arrival replaces an older one that was never
     * applied.
     */
    private PendingDLNAAlbumSnapshot mPendingDLNAAlbumSnapshot = null;

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }


    /**
     * Sort mode last shown by fillSortHeader; the scroll index asks each SnapImage for its text
     * under this mode. It is -1 until the header is first filled.
     */
    int mCurrentSort = -1;
    private boolean m_exit = false;
    /**
     * Time of the last onResume; onBackPressed requires a remote-configured delay after it before
     * back scrolls a TV grid to the top.
     */
    long mLastResume = 0L;
    /**
     * Position from which the last thumbnail prefetch batch started; a new batch starts only once
     * the scroll position passes it by the trigger distance computed in prefetch.
     */
    public int mLastPrefetchStart = 0;

    /**
     * Spinner entry for the custom sort dialog: a sort mode number, a label that ArrayAdapter
     * shows through toString, and the direction preselected when the entry is chosen. showSort
     * overwrites the direction of the entry that matches the stored mode.
     */
    class SortValue {
        int mType;
        String mLabel;
        boolean mDefaultAscending;

        public SortValue(int type, String label, boolean defaultAscending) {
            mType = type;
            mLabel = label;
            mDefaultAscending = defaultAscending;
        }

        @Override
        public String toString() {
            return mLabel;
        }
    }

    /**
     * Stores a sort choice and reloads. Keys are the active tab's sort and reverse names; with the
     * album id appended they hold a per-album choice, without it the tab-wide default. With
     * isApply false, picking the mode already stored for this album toggles reverse, and picking
     * any other mode resets reverse to false: with 4 stored unreversed, tapping 4 stores 4
     * reversed, then tapping 3 stores 3 unreversed. With isApply true the mode passed in becomes
     * the tab-wide default.
     */
    public void sortSelected(int which, boolean isApply) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor edit = prefs.edit();
        if (isApply) {
            // The direction comes from the album keys when the album has its own mode, otherwise
            // from the tab-wide reverse key, matching how the header resolves it.
            boolean reverse = prefs.getBoolean(LocalTabHelper.reverseSortThumbnailsVariable(this, LocalTabHelper.activeTab(this)) + m_snapAlbum.get("id"), false);
            if (prefs.getInt(LocalTabHelper.sortThumbnailsVariable(this, LocalTabHelper.activeTab(this)) + m_snapAlbum.get("id"), -1) == -1) {
                reverse = prefs.getBoolean(LocalTabHelper.reverseSortThumbnailsVariable(this, LocalTabHelper.activeTab(this)), false);
            }
            List<String> del = new ArrayList<>();
            // Every key starting with the tab's sort name is collected and removed. This drops the
            // per-album mode overrides of this tab, so the new tab-wide mode applies to all its
            // albums; the tab-wide key itself also matches and is rewritten just below.
            for (String key : prefs.getAll().keySet()) {
                if (key.startsWith(LocalTabHelper.sortThumbnailsVariable(this, LocalTabHelper.activeTab(this)))) {
                    del.add(key);
                }
            }
            for (String key:del) {
                edit.remove(key);
            }
            edit.putInt(LocalTabHelper.sortThumbnailsVariable(this, LocalTabHelper.activeTab(this)), which);
            edit.putBoolean(LocalTabHelper.reverseSortThumbnailsVariable(this, LocalTabHelper.activeTab(this)), reverse);
        } else {
            // This branch does not fall back to the tab-wide key: when the album has no mode of
            // its own, the tap is compared with SnapAlbum.defaultSort.
            int currentSort = prefs.getInt(LocalTabHelper.sortThumbnailsVariable(this, LocalTabHelper.activeTab(this)) + m_snapAlbum.get("id"), SnapAlbum.defaultSort(this));
            boolean reverse = currentSort == which ? !prefs.getBoolean(LocalTabHelper.reverseSortThumbnailsVariable(this, LocalTabHelper.activeTab(this)) + m_snapAlbum.get("id"), false) : false;
            edit.putInt(LocalTabHelper.sortThumbnailsVariable(this, LocalTabHelper.activeTab(this)) + m_snapAlbum.get("id"), which);
            edit.putBoolean(LocalTabHelper.reverseSortThumbnailsVariable(this, LocalTabHelper.activeTab(this)) + m_snapAlbum.get("id"), reverse);
        }
        edit.apply();
        fillSortHeader();
        // The cached image list was built under the old sort, so it is cleared before the reload
        // sorts again.
        m_bravazo.clearImageListCache();
        new GetImagesAsyncTask(this, false, true).execute();
    }

    /**
     * Sets the arrow on one row of the sort sheet: only the row whose mode is current gets an
     * arrow, and resource 0 clears the others. The current mode and direction resolve per album
     * first, then tab-wide, then SnapAlbum.defaultSort. The arrow points down when reverse equals
     * reverseIndicator(sort): date updated (2) unreversed shows down, name (4) unreversed shows
     * up.
     */
    public void applySortIndicator(BottomSheetItem bsi, int sort) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        int currentSort = prefs.getInt(LocalTabHelper.sortThumbnailsVariable(this, LocalTabHelper.activeTab(this)) + m_snapAlbum.get("id"), -1);
        boolean reverse = prefs.getBoolean(LocalTabHelper.reverseSortThumbnailsVariable(this, LocalTabHelper.activeTab(this)) + m_snapAlbum.get("id"), false);
        if (currentSort == -1) {
            currentSort = prefs.getInt(LocalTabHelper.sortThumbnailsVariable(this, LocalTabHelper.activeTab(this)), SnapAlbum.defaultSort(this));
            reverse = prefs.getBoolean(LocalTabHelper.reverseSortThumbnailsVariable(this, LocalTabHelper.activeTab(this)), false);
        }
        if (currentSort == sort) {
            if (reverse) {
                bsi.setImageResource(reverseIndicator(sort) ? R.drawable.ic_arrowdown : R.drawable.ic_arrowup);
            } else {
                bsi.setImageResource(!reverseIndicator(sort) ? R.drawable.ic_arrowdown : R.drawable.ic_arrowup);
            }
        } else {
            bsi.setImageResource(0);
        }
    }

    /**
     * Network albums label mode 1 as date created; all other albums label it date taken.
     */
    private int getPrimaryDateSortLabel() {
        return m_snapAlbum != null && PhotoUtils.isNetwork(m_snapAlbum.m_data) ? R.string.date_created : R.string.date_taken;
    }

    /**
     * Resolves the effective sort the same way as applySortIndicator and writes its label and
     * arrow into the header row. Modes without a case of their own, such as 12, show the default
     * label. The resolved mode is kept in mCurrentSort, and enableFastScroll calls this again when
     * scrolling stops or reaches a non-image item.
     */
    public void fillSortHeader() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        int mode = prefs.getInt(LocalTabHelper.sortThumbnailsVariable(this, LocalTabHelper.activeTab(this)) + m_snapAlbum.get("id"), -1);
        boolean reverse = prefs.getBoolean(LocalTabHelper.reverseSortThumbnailsVariable(this, LocalTabHelper.activeTab(this)) + m_snapAlbum.get("id"), false);
        if (mode == -1) {
            mode = prefs.getInt(LocalTabHelper.sortThumbnailsVariable(this, LocalTabHelper.activeTab(this)), SnapAlbum.defaultSort(this));
            reverse = prefs.getBoolean(LocalTabHelper.reverseSortThumbnailsVariable(this, LocalTabHelper.activeTab(this)), false);
        }
        ImageView iv = (ImageView) findViewById(R.id.sort_direction);
        TextView tv = (TextView) findViewById(R.id.sort_title);

        tv.setTypeface(null, Typeface.NORMAL);
        switch (mode) {
            default:
            case 0:
                tv.setText(com.bravazo.sharedlibrary.R.string.sort_default);
                break;
            case 1:
                tv.setText(getPrimaryDateSortLabel());
                break;
            case 2:
                tv.setText(R.string.date_updated);
                break;
            case 3:
                tv.setText(R.string.size);
                break;
            case 4:
                tv.setText(R.string.name);
                break;
            case 5:
                tv.setText(R.string.type);
                break;
        }
        mCurrentSort = mode;

        if (reverse) {
            iv.setImageResource(reverseIndicator(mode) ? R.drawable.ic_arrowdown : R.drawable.ic_arrowup);
        } else {
            iv.setImageResource(!reverseIndicator(mode) ? R.drawable.ic_arrowdown : R.drawable.ic_arrowup);
        }
    }

    /**
     * Wires the header's sort and layout buttons and then fills the sort title. The overflow sheet
     * calls it again after a layout toggle, which re-registers both listeners and updates the
     * layout icon.
     */
    public void initHeader() {
        findViewById(R.id.sort_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent("sort_button");
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

                // The sort sheet is inflated on every tap, so its rows and arrows reflect the
                // preferences as they are at that moment.
                final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(ThumbnailActivity.this, R.style.BottomSheetDialog);
                final View sheetView = getLayoutInflater().inflate(R.layout.thumbnail_sort_bottomsheet, null);
                if (SDKHelper.isTV(ThumbnailActivity.this)) {
                    // On TV the sheet is padded by the calibrate preference plus 2 pixels, and its
                    // nested layout gets 8 dp side padding; the filter and overflow sheets use the
                    // same scheme.
                    int adjust = prefs.getInt("calibrate", 0) + 2;
                    sheetView.setPadding(adjust, adjust, adjust, adjust);

                    View nestedLayout = sheetView.findViewById(R.id.nested_layout);
                    if (nestedLayout != null) {
                        nestedLayout.setPadding(SDKHelper.scaleToDPI(ThumbnailActivity.this, 8), 0, SDKHelper.scaleToDPI(ThumbnailActivity.this, 8), 0);
                    }
                }

                sheetView.findViewById(R.id.bottom_sheet_header).setVisibility(View.VISIBLE);
                ((TextView) sheetView.findViewById(R.id.bottom_sheet_header_title)).setText(R.string.menu_sort);
                ((ImageView) sheetView.findViewById(R.id.bottom_sheet_header_icon)).setImageResource(R.drawable.ic_sort);
                BottomSheetItem primarySort = ((BottomSheetItem) sheetView.findViewById(R.id.sort_datetaken));
                primarySort.setText(getString(getPrimaryDateSortLabel()));

                // Mode 12 is the default-order row; it is shown only for DLNA albums and takes its
                // arrow from reverseIndicator like the other rows.
                sheetView.findViewById(R.id.sort_default).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View vp) {
                        sortSelected(12, false);
                        mBottomSheetDialog.dismiss();
                    }
                });
                if (PhotoUtils.isDLNA(m_snapAlbum.m_data)) {
                    sheetView.findViewById(R.id.sort_default).setVisibility(View.VISIBLE);
                    applySortIndicator(((BottomSheetItem) sheetView.findViewById(R.id.sort_default)), 12);
                } else {
                    sheetView.findViewById(R.id.sort_default).setVisibility(View.GONE);
                }

                sheetView.findViewById(R.id.sort_datetaken).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View vp) {
                        sortSelected(1, false);
                        mBottomSheetDialog.dismiss();
                    }
                });
                applySortIndicator(((BottomSheetItem) sheetView.findViewById(R.id.sort_datetaken)), 1);
                // For DLNA albums, date taken, size and type are hidden; date updated is hidden
                // only when the DLNA source does not support dates.
                if (PhotoUtils.isDLNA(m_snapAlbum.m_data)) {
                    sheetView.findViewById(R.id.sort_datetaken).setVisibility(View.GONE);
                }

                sheetView.findViewById(R.id.sort_datemodified).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View vp) {
                        sortSelected(2, false);
                        mBottomSheetDialog.dismiss();
                    }
                });
                applySortIndicator(((BottomSheetItem) sheetView.findViewById(R.id.sort_datemodified)), 2);
                if (PhotoUtils.isDLNA(m_snapAlbum.m_data) && !PhotoUtils.dlnaSupportsDates(m_snapAlbum.m_data)) {
                    sheetView.findViewById(R.id.sort_datemodified).setVisibility(View.GONE);
                }

                sheetView.findViewById(R.id.sort_filename).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View vp) {
                        sortSelected(4, false);
                        mBottomSheetDialog.dismiss();
                    }
                });
                applySortIndicator(((BottomSheetItem) sheetView.findViewById(R.id.sort_filename)), 4);

                sheetView.findViewById(R.id.sort_filesize).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View vp) {
                        sortSelected(3, false);
                        mBottomSheetDialog.dismiss();
                    }
                });
                applySortIndicator(((BottomSheetItem) sheetView.findViewById(R.id.sort_filesize)), 3);
                if (PhotoUtils.isDLNA(m_snapAlbum.m_data)) {
                    sheetView.findViewById(R.id.sort_filesize).setVisibility(View.GONE);
                }

                sheetView.findViewById(R.id.sort_filetype).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View vp) {
                        sortSelected(5, false);
                        mBottomSheetDialog.dismiss();
                    }
                });
                applySortIndicator(((BottomSheetItem) sheetView.findViewById(R.id.sort_filetype)), 5);
                if (PhotoUtils.isDLNA(m_snapAlbum.m_data)) {
                    sheetView.findViewById(R.id.sort_filetype).setVisibility(View.GONE);
                }

                // Apply promotes the album's current mode (its own, else tab-wide, else
                // SnapAlbum.defaultSort) to the tab-wide default through sortSelected with isApply
                // true, clearing other albums' overrides in this tab.
                sheetView.findViewById(R.id.apply_sort).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View vp) {
                        int mode = prefs.getInt(LocalTabHelper.sortThumbnailsVariable(ThumbnailActivity.this, LocalTabHelper.activeTab(ThumbnailActivity.this)) + m_snapAlbum.get("id"), -1);
                        if (mode == -1) {
                            mode = prefs.getInt(LocalTabHelper.sortThumbnailsVariable(ThumbnailActivity.this, LocalTabHelper.activeTab(ThumbnailActivity.this)), SnapAlbum.defaultSort(ThumbnailActivity.this));
                        }
                        sortSelected(mode, true);
                        mBottomSheetDialog.dismiss();
                    }
                });
                mBottomSheetDialog.setContentView(sheetView);
                // The sheet opens fully expanded, and focus goes to the date-updated row once the
                // dialog is shown and its views are attached.
                mBottomSheetDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
                mBottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        sheetView.findViewById(R.id.sort_datemodified).requestFocus();
                    }
                });
                mBottomSheetDialog.show();
            }
        });
        final ImageButton layoutButton = (ImageButton) findViewById(R.id.layout_button);
        // Flips between list and grid layout in LocalTabHelper and reloads without a refresh. The
        // icon shows the layout the next tap switches to, so after switching to list it shows the
        // thumbnails icon.
        layoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent("layout_button");
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                boolean isList = LocalTabHelper.isList(getBaseContext());
                LocalTabHelper.setList(getBaseContext(), !isList);
                new GetImagesAsyncTask(ThumbnailActivity.this, false, false).execute();
                if (!isList) {
                    layoutButton.setImageResource(R.drawable.ic_thumbnails);
                } else {
                    layoutButton.setImageResource(R.drawable.ic_lists);
                }
            }
        });
        // The initial icon follows the same rule as the toggle above.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        if (LocalTabHelper.isList(getBaseContext())) {
            layoutButton.setImageResource(R.drawable.ic_thumbnails);
        } else {
            layoutButton.setImageResource(R.drawable.ic_lists);
        }
        fillSortHeader();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        Account account = (Account) intent.getSerializableExtra("account");
        m_snapAlbum = (SnapAlbum) intent.getSerializableExtra("album");

        m_bravazo = Bravazo.getInstance(this, account);
        // The title-less window is requested before super.onCreate and setContentView, because a
        // window feature must be set before content is added. Tablets and contact, group or search
        // albums keep their title bar.
        if (!SDKHelper.isTablet() && !m_snapAlbum.isContact() && !m_snapAlbum.isGroup() && !m_snapAlbum.isSearch())
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The static getMaxThreads calls run before the activity is built, and any Throwable they
        // raise is ignored.
        try {
            ThumbBaseAsyncTask.getMaxThreads();
            SMBThumbBaseAsyncTask.getMaxThreads();
            DLNAThumbBaseAsyncTask.getMaxThreads();
            DLNAThumbGetImageAsyncTask.getMaxThreads();
            GetAlbumImageAsyncTask.getMaxThreads();
            GetImageAsyncTask.getMaxThreads();
            SMBGetImageAsyncTask.getMaxThreads();
        } catch (Throwable t) {

        }
        super.onCreate(savedInstanceState);
        SDKHelper.setPrivateWindow(this);
        // The title is set from the album's name for groups, a fixed label for searches, the
        // username for contacts, or the album title otherwise.
        updateActionBarTitle();

        setContentView(R.layout.thumbnails);
        setSupportActionBar((Toolbar) findViewById(R.id.actionbar));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SDKHelper.homeUp(this);
        SDKHelper.enableOverflowMenu(this);

        // initHeader looks up views from the inflated layout, so it must run after setContentView.
        initHeader();

        Toolbar actionBar = (Toolbar) findViewById(R.id.actionbar);
        // On phones the toolbar gets tight insets of 4 and a small title text style.
        if (!SDKHelper.isTV(this) && !SDKHelper.isTablet(this) ) {
            actionBar.setTitleMarginStart(0);
            actionBar.setContentInsetStartWithNavigation(4);
            actionBar.setContentInsetsAbsolute(4,4);
            actionBar.setTitleTextAppearance(this, R.style.SmallTitleTextAppearance);
        }
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        // Pull-to-refresh empties the image cache first, so refresh fetches images again instead
        // of reusing cached ones.
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                m_bravazo.getImageCache().clear();
                refresh();
            }
        });

        final GridView grid = (GridView) findViewById(R.id.grid);
        enableFastScroll(grid);
        // On TV the grid is moved by selection rather than by touch scrolling, so selection
        // changes show the index text when the remote flag allows it and prefetch from the last
        // visible position.
        if (SDKHelper.isTV(this)) {
            grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    if (RemoteConfig.bool("show_index_on_scroll"))
                        showFastScrollPosition();
                    prefetch(grid, grid.getLastVisiblePosition());
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            grid.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (RemoteConfig.bool("show_index_on_scroll"))
                        showFastScrollPosition();
                }
            });
        }

        final ImageButton uploadButton = (ImageButton) findViewById(R.id.uploadbutton);
        uploadButton.setImageResource(R.drawable.ic_add_black_24dp);
        // Upload leaves multiselect first, stores this album's id and title under UploadGallery
        // and UploadGalleryTitle keys suffixed with the current user (empty when none), then opens
        // the uploader in photo-picking mode with request code 202.
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isMultiselect()) {
                    ((ActionMode) m_actionMode).finish();
                    disableMultiselect();
                }
                Analytics.logTrialAction(ThumbnailActivity.this, "upload");
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                SharedPreferences.Editor edit = prefs.edit();
                String currentUser = prefs.getString("currentUser", null);
                if (currentUser == null)
                    currentUser = "";
                edit.putString("UploadGallery" + currentUser, (String) m_snapAlbum.get("id"));
                edit.putString("UploadGalleryTitle" + currentUser, (String) m_snapAlbum.get("title"));
                edit.apply();
                Intent intent = new Intent(ThumbnailActivity.this, UploaderActivity.class);
                intent.putExtra("pickPhotos", true);
                startActivityForResult(intent, 202);
            }
        });
        // Upload is hidden for network or local sources, when uploads are off, on TV, for other,
        // shared, shortcut and root-photos albums, and in read-only mode; disableMultiselect
        // repeats this check when it shows the button again.
        if (PhotoUtils.isNetworkOrLocalActive(this) || Constants.ALLOW_UPLOADS == false || SDKHelper.isTV(this) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || m_snapAlbum.get("shared") != null || m_snapAlbum.get("shortcut") != null || m_snapAlbum.isRootPhotos() || prefs.getBoolean("readonly", false)) {
            uploadButton.setVisibility(View.GONE);
        }
        final String title = getResources().getString(R.string.app_name);
        final String message = getResources().getString(R.string.loading);
        // The loading dialog is deferred: the timer fires after 500 ms and posts to the UI thread,
        // which shows the dialog only if mProgressTimer is still set. A load that reaches populate
        // or stopProgress first cancels and clears the timer, and no dialog appears.
        if (mProgressTimer != null) {
            mProgressTimer.cancel();
        }
        mProgressTimer = new Timer("progresstimer");
        mProgressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                ThumbnailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mProgressLock) {
                            if (mProgressTimer != null) {
                                m_progressDialog = MyProgressDialog.show(ThumbnailActivity.this, title, message, true, false);
                                mProgressTimer.cancel();
                                mProgressTimer = null;
                            }
                        }
                    }
                });
            }
        }, 500);
        m_isHidden = prefs.getBoolean("honorHidden", true);

        readFavorites();

        // Filters survive rotation through the object returned by
        // onRetainCustomNonConfigurationInstance, which exists only when a filter was set, so null
        // means both filters stay at their defaults.
        LastConfiguration lc = (LastConfiguration) getLastCustomNonConfigurationInstance();
        if (lc != null) {
            m_ratingFilter = lc.m_ratingFilter;
            m_tagFilter = lc.m_tagFilter;
        }

        final Button searchButton = (Button) findViewById(R.id.searchButton);
        // A search opens another ThumbnailActivity on a synthetic album whose id and path are
        // SEARCH followed by the URL-encoded query: "red car" gives SEARCHred%20car. Nothing
        // happens when NFOLIO is set.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Constants.NFOLIO == false) {
                    String search = m_searchField.getText().toString();
                    SnapAlbum album = new SnapAlbum();
                    album.put("search", true);
                    album.put("id", "SEARCH" + Uri.encode(search));
                    album.put("path", "SEARCH" + Uri.encode(search));
                    Intent intent = new Intent();
                    intent.setClass(ThumbnailActivity.this, ThumbnailActivity.class);
                    intent.putExtra("account", m_bravazo.getAccount());
                    intent.putExtra("album", album);

                    startActivityForResult(intent, 202);
                }
            }
        });
        m_searchField = (EditText) findViewById(R.id.searchField);
        // Typing filters the current adapter live; only ListItemAdapter and SharedImageAdapter are
        // filtered, other adapters ignore the text.
        m_searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (m_gridView != null) {
                    String search = s.toString();
                    if (m_gridView.getAdapter() instanceof ListItemAdapter) {
                        ((ListItemAdapter) m_gridView.getAdapter()).filter(search);
                    } else if (m_gridView.getAdapter() instanceof SharedImageAdapter) {
                        ((SharedImageAdapter) m_gridView.getAdapter()).filter(search);
                    }
                }
            }
        });
        // A blank query is not consumed. On the search action it launches the search activity,
        // closes the search bar through onSearch, and clears the text and filter so this grid
        // shows its full list again.
        m_searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (m_searchField.getText().toString().trim().equals("")) {
                    return false;
                }
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchButton.callOnClick();
                    onSearch();
                    if (m_gridView != null) {
                        m_searchField.setText("");
                        if (m_gridView.getAdapter() instanceof ListItemAdapter) {
                            ((ListItemAdapter) m_gridView.getAdapter()).filter("");
                        } else if (m_gridView.getAdapter() instanceof SharedImageAdapter) {
                            ((SharedImageAdapter) m_gridView.getAdapter()).filter("");
                        }
                    }
                    return true;
                }
                return false;
            }
        });
        ImageButton clear = (ImageButton) findViewById(R.id.clearsearch);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (m_gridView != null) {
                    m_searchField.setText("");
                    if (m_gridView.getAdapter() instanceof ListItemAdapter) {
                        ((ListItemAdapter) m_gridView.getAdapter()).filter("");
                    } else if (m_gridView.getAdapter() instanceof SharedImageAdapter) {
                        ((SharedImageAdapter) m_gridView.getAdapter()).filter("");
                    }
                }
            }
        });
        // Focusing the clear button, as a remote does when moving off the field, hides the soft
        // keyboard.
        clear.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });
        // The favorites button is always shown and rendered from m_ratingFilter, which may already
        // hold a value restored from LastConfiguration.
        ImageButton ratingFilterBtn = (ImageButton) findViewById(R.id.ratingFilter);
        ratingFilterBtn.setVisibility(View.VISIBLE);
        FavoriteUi.renderFilterButton(ratingFilterBtn, m_ratingFilter > 0);
        ratingFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFavoriteFilter();
            }
        });
        if (SDKHelper.isTV(this) == false) {
            clear.setBackgroundDrawable(null);
        }
        // The keyboard stays hidden until the search bar is opened.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Only DLNA albums listen for refreshed snapshots; onDestroy removes the listener under
        // the same condition.
        if (PhotoUtils.isDLNA(m_snapAlbum.m_data)) {
            m_bravazo.addDLNAAlbumRefreshListener(this);
        }
        // Initial load without refresh; its result reaches populate, which cancels the loading
        // timer.
        new GetImagesAsyncTask(this, false, false).execute();
    }

    /**
     * Picks a square cell size so a whole number of columns fits the screen width minus the
     * calibrate margin on both sides, and returns it for the thumbnail adapter. Each formula
     * subtracts 2 px per gap, n columns having n-1 gaps. Phone portrait at 1080 px: (1080-4)/3 =
     * 358 px, and 1080/358 gives 3 columns.
     */
    private int applyThumbnailSize() {
        // In multi-window mode onAttachedToWindow is invoked again 100 ms later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onAttachedToWindow();
                }
            }, 100);
        }
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        int width = metrics.widthPixels - (2 * prefs.getInt("calibrate", 0));
        int size = 180;
        if (SDKHelper.isTV(this)) {
            if (Constants.WINDOWS) {
                if (metrics.widthPixels > metrics.heightPixels) {
                    size = (width - (6 * 2)) / 7;
                } else {
                    size = (width - (3 * 2)) / 4;
                }
            } else {
                size = (width - (6 * 2)) / 7;
            }
        } else if (SDKHelper.isTablet(this)) {
            // Landscape tablets use 7 columns only when more than 7 cells of 180 px fit, else 6.
            // At 2560 px, cw is 2548 and 2548/180 = 14, so size 364 and 7 columns; at 1280 px,
            // 1268/180 = 7 is not above 7, so size (1280-10)/6 = 211 and 6 columns.
            if (metrics.widthPixels > metrics.heightPixels) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
                    size = (width - (3 * 2)) / 4;
                } else {
                    int cw = (width - (6 * 2));
                    if (cw / 180 > 7)
                        size = cw / 7;
                    else
                        size = (width - (5 * 2)) / 6;
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
                    size = (width - (2 * 2)) / 3;
                } else {
                    // Portrait tablets apply the same 180 px test to choose between 5 and 4
                    // columns, or 3 in multi-window mode.
                    int cw = (width - (4 * 2));
                    if (cw / 180 > 5)
                        size = cw / 5;
                    else
                        size = (width - (3 * 2)) / 4;
                }
            }
        } else {
            if (metrics.widthPixels > metrics.heightPixels) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
                    size = (width - (2 * 2)) / 3;
                } else {
                    size = (width - (4 * 2)) / 5;
                }
            } else {
                size = (width - (2 * 2)) / 3;
            }
        }
        // Columns are recomputed from the rounded-down size and NO_STRETCH keeps cells at that
        // size, leaving spare pixels unused: on TV at 1920 px, (1920-12)/7 = 272 and 1920/272 = 7
        // columns.
        int columns = width / size;
        m_gridView.setHorizontalSpacing(2);
        m_gridView.setVerticalSpacing(2);
        m_gridView.setColumnWidth(size);
        m_gridView.setNumColumns(columns);
        m_gridView.setStretchMode(GridView.NO_STRETCH);
        return size;
    }

    /**
     * Public entry for load results: allows a background refresh and restores the saved scroll
     * position.
     */
    public void populate(List<SnapImage> images) {
        populate(images, true, true);
    }

    /**
     * Rebuilds the adapter from images and rewires item clicks. canRefresh false skips the
     * background refresh, and resetSelection false ignores the saved position; the DLNA snapshot
     * path passes false for both and restores position by image id itself.
     */
    private void populate(List<SnapImage> images, boolean canRefresh, boolean resetSelection) {
        // Data has arrived, so the pending loading dialog must not appear.
        synchronized (mProgressLock) {
            try {
                if (mProgressTimer != null) {
                    mProgressTimer.cancel();
                    mProgressTimer = null;
                }
            } catch (Throwable t) {

            }
        }
        m_gridView = (GridView) findViewById(R.id.grid);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        int size = 180;
        boolean isList = LocalTabHelper.isList(getBaseContext());
        // List mode uses a single column stretched to the grid's full width; grid mode takes its
        // size and column count from applyThumbnailSize.
        if (isList) {
            m_gridView.setVerticalSpacing(2);
            m_gridView.setNumColumns(1);
            m_gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            size = 320;
        } else {
            size = applyThumbnailSize();
        }

        // ListItemAdapter takes an array made from the list, while ThumbnailListAdapter takes the
        // list itself and the computed cell size.
        if (isList) {
            SnapImage[] array = new SnapImage[images.size()];
            images.toArray(array);
            setIsList(true);
            ListItemAdapter adapter = new ListItemAdapter(this, m_bravazo, m_snapAlbum, array);
            m_gridView.setAdapter(adapter);
        } else {
            setIsList(false);
            ThumbnailListAdapter adapter = new ThumbnailListAdapter(this, m_bravazo, m_snapAlbum, images, size);
            m_gridView.setAdapter(adapter);
        }
        if (images.size() == 0) {
            findViewById(R.id.emptyfolder).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.emptyfolder).setVisibility(View.GONE);
        }

        // A background refresh runs only when the caller allows it, the source is local or the
        // device is connected, and RefreshUtils says this album is due; doingBackgroundRefresh
        // marks it before the task starts with the current images.
        if (canRefresh && (PhotoUtils.isLocalType(m_snapAlbum.m_data) || SDKHelper.isConnected(this)) && RefreshUtils.shouldBackgroundRefresh(this, (String) m_snapAlbum.get("id"), images.size())) {
            RefreshUtils.doingBackgroundRefresh(this, (String) m_snapAlbum.get("id"));
            new GetImagesAsyncTask(this, images).execute();
        }
        registerForContextMenu(m_gridView);
        SDKHelper.invalidateOptionsMenu(this);

        // In multiselect a click toggles the item and redraws only that cell. Otherwise pending
        // thumbnail tasks are restarted and the item opens as a subfolder, plays as a video when
        // auto-play applies, or opens the gallery viewer at its position.
        m_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                Bravazo.log("Dana - on item clicked: " + position);
                if (isMultiselect()) {
                    setSelected(position, !isSelected(position));
                    updateView(position);
                    SDKHelper.invalidateActionMode(m_actionMode);
                } else {
                    ThumbBaseAsyncTask.restart();
                    SMBThumbBaseAsyncTask.restart();

                    SnapImage image = null;
                    image = (SnapImage) m_gridView.getAdapter().getItem(position);
                    Bravazo.log("Dana - item clicked: " + image.get("type"));
                    // Folders open a nested ThumbnailActivity whose album reuses the folder item's
                    // data map and name, with a clip-reveal animation from the tapped cell.
                    if (image != null && "folder".equals(image.get("type"))) {
                        SnapAlbum album = new SnapAlbum();
                        album.m_data = image.m_data;
                        album.put("title", image.get("name"));
                        album.put("folder", true);
                        Intent intent = new Intent();
                        intent.setClass(ThumbnailActivity.this, ThumbnailActivity.class);
                        intent.putExtra("album", album);
                        intent.putExtra("account", m_bravazo.getAccount());
                        Bundle bundle = ActivityOptions.makeClipRevealAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle();
                        startActivityFromChild(ThumbnailActivity.this, intent, 202, bundle);
                    } else {
                        boolean launched = false;
                        // Auto-play applies only to video items while the videoAutoPlay preference
                        // is on. Local videos play directly; remote ones play from an already
                        // downloaded file when one exists and nothing is casting, otherwise
                        // PlayVideoTask fetches them behind a progress dialog.
                        if (PreferenceManager.getDefaultSharedPreferences(ThumbnailActivity.this).getBoolean("videoAutoPlay", false)) {
                            GridView grid = (GridView) findViewById(R.id.grid);
                            if (image != null && "video".equals((String) image.get("type"))) {
                                String uniqueId = ((String) image.get("id"));
                                if (PhotoUtils.isLocal(image.m_data)) {
                                    launched = true;
                                    playVideo(ThumbnailActivity.this, "local", getSmugAlbum(), image);
                                } else {
                                    String filename = getBravazo().getImageFileURL(ThumbnailActivity.this, (String) getSmugAlbum().get("id"), image, uniqueId, false);
                                    // The download path swaps the image file URL's extension for
                                    // the item's name: ".../abc123.jpg" with name "clip.mp4" gives
                                    // ".../abc123clip.mp4".
                                    filename = filename.substring(0, filename.lastIndexOf('.')) + image.get("name");
                                    if (!CastActivity.isCasting() && new File(filename).exists()) {
                                        Bravazo.log("Dana - playing local video: " + filename);
                                        launched = true;
                                        playVideo(ThumbnailActivity.this, filename, getSmugAlbum(), image);
                                    } else {
                                        launched = true;
                                        setProgress(MyProgressDialog.show(ThumbnailActivity.this, "Playing", "Playing video...", true, false));
                                        new PlayVideoTask(ThumbnailActivity.this, null, null, uniqueId, getSmugAlbum(), image).execute();
                                    }
                                }
                            }
                        }
                        if (!launched) {
                            // Preloading needs the remote flag, Wi-Fi or allowed cellular, and a
                            // non-DLNA video whose name does not end in .mpg or .mpeg, is not
                            // routed by VideoUtils.isVLC, and is not being cast. Any failure is
                            // swallowed, and the gallery opens regardless.
                            if (RemoteConfig.bool("video_preload_on_tap")) {
                                try {
                                    if ((RemoteConfig.bool("video_preload_cellular") && SDKHelper.isConnected(ThumbnailActivity.this)) || (SDKHelper.isWIFI(ThumbnailActivity.this))) {
                                        if (image != null && !PhotoUtils.isDLNA(image.m_data)) {
                                            if ("video".equals((String) image.get("type"))) {
                                                String videoFileName = (String) image.get("name");
                                                if (videoFileName == null || (!videoFileName.toLowerCase().endsWith(".mpg") && !videoFileName.toLowerCase().endsWith(".mpeg"))) {
                                                    if (!VideoUtils.isVLC(ThumbnailActivity.this, videoFileName)) {
                                                        if (!CastActivity.isCasting()) {
                                                            new PreloadVideoTask(ThumbnailActivity.this, image).execute();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Throwable t) {
                                }
                            }

                            // The gallery receives the tapped position together with the rating,
                            // tag and search filters in force in this grid.
                            Intent intent = new Intent();
                            intent.setClass(ThumbnailActivity.this, GalleryActivity.class);
                            intent.putExtra("account", getBravazo().getAccount());
                            intent.putExtra("album", getSmugAlbum());
                            intent.putExtra("selection", position);
                            intent.putExtra("filter", getRatingFilter());
                            intent.putExtra("tagFilter", getTagFilter());
                            ListAdapter adapter = m_gridView.getAdapter();
                            if (adapter instanceof ListItemAdapter) {
                                intent.putExtra("search", ((ListItemAdapter) adapter).getFilter());
                            } else if (adapter instanceof SharedImageAdapter) {
                                intent.putExtra("search", ((SharedImageAdapter) adapter).getFilter());
                            }

                            Bundle bundle = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle();
                            startActivityFromChild(ThumbnailActivity.this, intent, 202, bundle);
                        }
                    }
                }
            }
        });
        // The "selection" extra is written by onPause; 0 and positions beyond the current count
        // are ignored, leaving the grid at the top.
        if (resetSelection) {
            Intent intent = getIntent();
            int selection = intent.getIntExtra("selection", 0);
            if (selection > 0 && selection < m_gridView.getCount()) {
                m_gridView.setSelection(selection);
            }
        }
        // Updates the trial banner and, for an empty grid, shows a message matching the album
        // kind.
        checkDialog();
    }

    /**
     * Replaces the grid contents with a DLNA snapshot while keeping the user's place. The anchor,
     * selection and multiselect are captured as stable image ids before repopulating, because
     * positions shift when items are added or removed; afterwards each is looked up by id in the
     * new adapter, with a clamped old index as fallback.
     */
    private void replaceImagesFromDLNAAlbumSnapshot(final List<SnapImage> images, final long refreshGeneration) {
        final GridView grid = (GridView) findViewById(R.id.grid);
        final ListAdapter previousAdapter = grid == null ? null : grid.getAdapter();
        final int previousFirstVisible = grid == null ? 0 : grid.getFirstVisiblePosition();
        final int previousSelection = grid == null ? GridView.INVALID_POSITION : grid.getSelectedItemPosition();
        final boolean focusWasOnGrid = grid != null && grid.hasFocus();
        final String previousAnchorId = stableDLNAImageIdAt(previousAdapter, previousFirstVisible);
        final String previousSelectionId = stableDLNAImageIdAt(previousAdapter, previousSelection);
        final Set<String> selectedImageIds = selectedDLNAImageIds(previousAdapter);

        // Tasks owned by the old adapter are cancelled before the adapter is replaced.
        cancelAdapterTasks(previousAdapter);
        // Background refresh and saved-position restore are both off, since positions are restored
        // from ids below.
        populate(images, false, false);
        // The new adapter starts unfiltered, so the text still in the search field is applied
        // again.
        applyCurrentSearchFilter();
        remapDLNAMultiselect(selectedImageIds);

        final GridView refreshedGrid = m_gridView;
        final ListAdapter refreshedAdapter = refreshedGrid == null ? null : refreshedGrid.getAdapter();
        if (refreshedGrid != null && refreshedAdapter != null && refreshedAdapter.getCount() > 0) {
            int restoredPosition = findDLNAImagePosition(refreshedAdapter, previousAnchorId);
            // When the anchor item is gone, the old index is clamped into range: first visible 40
            // with 25 new items gives 24.
            if (restoredPosition < 0) {
                restoredPosition = Math.min(Math.max(previousFirstVisible, 0), refreshedAdapter.getCount() - 1);
            }
            // TV also restores the selected item, by id first, then by the old selection index,
            // then by the anchor, clamped in the same way.
            if (SDKHelper.isTV(this)) {
                int selectedPosition = findDLNAImagePosition(refreshedAdapter, previousSelectionId);
                if (selectedPosition < 0) {
                    if (previousSelection >= 0) {
                        selectedPosition = previousSelection;
                    } else {
                        selectedPosition = restoredPosition;
                    }
                    selectedPosition = Math.min(Math.max(selectedPosition, 0), refreshedAdapter.getCount() - 1);
                }
                refreshedGrid.setSelection(selectedPosition);
                if (focusWasOnGrid) {
                    // Focus is requested after layout through post; the check skips it if the
                    // activity was destroyed or a later snapshot was applied in the meantime. The
                    // generation matches by then because applyPendingDLNAAlbumSnapshot records it
                    // right after this method returns.
                    refreshedGrid.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isCurrentDLNAAlbumGeneration(refreshGeneration)) {
                                refreshedGrid.requestFocus();
                            }
                        }
                    });
                }
            } else {
                refreshedGrid.setSelection(restoredPosition);
            }
        }
        // A snapshot also ends any visible loading state, so the dialog and swipe spinner are
        // stopped.
        stopProgress();
    }

    /**
     * Reapplies the search field's text to the filterable adapters; does nothing before the grid
     * or the field exist.
     */
    private void applyCurrentSearchFilter() {
        if (m_gridView == null || m_searchField == null) {
            return;
        }
        String search = m_searchField.getText().toString();
        ListAdapter adapter = m_gridView.getAdapter();
        if (adapter instanceof ListItemAdapter) {
            ((ListItemAdapter) adapter).filter(search);
        } else if (adapter instanceof SharedImageAdapter) {
            ((SharedImageAdapter) adapter).filter(search);
        }
    }

    /**
     * Maps the selected positions of the old adapter to stable DLNA ids; the set is empty when
     * multiselect is off or there is no adapter.
     */
    private Set<String> selectedDLNAImageIds(ListAdapter adapter) {
        Set<String> ids = new HashSet<>();
        if (!m_multipleSelect || adapter == null) {
            return ids;
        }
        for (Map.Entry<Integer, Boolean> entry : m_selectMap.entrySet()) {
            if (Boolean.TRUE.equals(entry.getValue())) {
                String id = stableDLNAImageIdAt(adapter, entry.getKey());
                if (id != null) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /**
     * Rebuilds m_selectMap from ids against the new adapter: an item selected at position 7 that
     * now sits at 5 becomes {5: true}, and ids no longer present are dropped. The adapter and
     * action mode are refreshed so checkmarks and counts match the new map.
     */
    private void remapDLNAMultiselect(Set<String> selectedImageIds) {
        if (!m_multipleSelect || m_gridView == null) {
            return;
        }
        Map<Integer, Boolean> rebuiltSelection = new TreeMap<>();
        ListAdapter adapter = m_gridView.getAdapter();
        if (adapter != null && !selectedImageIds.isEmpty()) {
            for (int i = 0; i < adapter.getCount(); i++) {
                Object item = adapter.getItem(i);
                if (item instanceof SnapImage && selectedImageIds.contains(Bravazo.dlnaStableImageId((SnapImage) item))) {
                    rebuiltSelection.put(i, true);
                }
            }
        }
        m_selectMap = rebuiltSelection;
        if (adapter instanceof BaseAdapter) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
        SDKHelper.invalidateActionMode(m_actionMode);
    }

    /**
     * Returns null for out-of-range positions, including INVALID_POSITION (-1), and for items that
     * are not SnapImage.
     */
    private String stableDLNAImageIdAt(ListAdapter adapter, int position) {
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return null;
        }
        Object item = adapter.getItem(position);
        return item instanceof SnapImage ? Bravazo.dlnaStableImageId((SnapImage) item) : null;
    }

    /**
     * Linear scan; returns -1 when the id is null or not found.
     */
    private int findDLNAImagePosition(ListAdapter adapter, String imageId) {
        if (adapter == null || imageId == null) {
            return -1;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof SnapImage && imageId.equals(Bravazo.dlnaStableImageId((SnapImage) item))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Checked from the posted focus runnable in replaceImagesFromDLNAAlbumSnapshot.
     */
    private boolean isCurrentDLNAAlbumGeneration(long generation) {
        synchronized (mDLNAAlbumSnapshotLock) {
            return !mDestroyed && generation == mAppliedDLNAAlbumGeneration;
        }
    }

    /**
     * Only these two adapter types own tasks that can be cancelled.
     */
    private void cancelAdapterTasks(ListAdapter adapter) {
        if (adapter instanceof ListItemAdapter) {
            ((ListItemAdapter) adapter).cancel();
        } else if (adapter instanceof ThumbnailListAdapter) {
            ((ThumbnailListAdapter) adapter).cancel();
        }
    }

    /**
     * Redraws just the checkmark of one visible cell; positions off screen have no child view and
     * are skipped. The cell's tag is an ImageView whose own tag holds the ViewHolder.
     */
    private void updateView(int position) {
        GridView grid = (GridView) findViewById(R.id.grid);
        View view = grid.getChildAt(position - grid.getFirstVisiblePosition());
        if (view != null && view.getTag() != null) {
            if (isSelected(position)) {
                ((ViewHolder) ((ImageView) view.getTag()).getTag()).m_checkBox.setImageResource(R.drawable.ic_checkmark);
                ((ViewHolder) ((ImageView) view.getTag()).getTag()).m_checkBox.setVisibility(View.VISIBLE);
            } else {
                ((ViewHolder) ((ImageView) view.getTag()).getTag()).m_checkBox.setImageDrawable(null);
                ((ViewHolder) ((ImageView) view.getTag()).getTag()).m_checkBox.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Failures are logged, never thrown. For an empty grid, contact, search, CONTACTS and
     * INTERESTINGNESS albums each get their own dialog whose OK closes the screen, some also
     * offering refresh; other empty albums show nothing extra. A non-empty grid goes to
     * ReviewUtils.listThumbnails.
     */
    public void checkDialog() {
        try {
            checkTrial();
            if (m_gridView != null && m_gridView.getCount() == 0) {
                if (m_snapAlbum.isContact()) {
                    MaterialDialog dialog = new MaterialDialog.Builder(this)
                            .title(R.string.app_name)
                            .content("This contact does not have any public photos.")
                            .positiveText(R.string.dialog_ok)
                            .positiveFocus(true)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    ThumbnailActivity.this.finish();
                                }
                            })
                            .negativeText(R.string.menu_refresh)
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    ThumbnailActivity.this.refresh();
                                }
                            })

                            .build();
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                    dialog.show();
                } else if (m_snapAlbum.isSearch()) {
                    MaterialDialog dialog = new MaterialDialog.Builder(this)
                            .title(R.string.app_name)
                            .content(R.string.search_empty)
                            .positiveText(R.string.dialog_ok)
                            .positiveFocus(true)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    ThumbnailActivity.this.finish();
                                }
                            })
                            .build();
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                    dialog.show();
                } else if ("CONTACTS".equals(m_snapAlbum.get("id"))) {
                    MaterialDialog dialog = new MaterialDialog.Builder(this)
                            .title(R.string.app_name)
                            .content("There are no recent photos from contacts.")
                            .positiveText(R.string.dialog_ok)
                            .positiveFocus(true)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    ThumbnailActivity.this.finish();
                                }
                            })
                            .build();
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                    dialog.show();
                } else if ("INTERESTINGNESS".equals(m_snapAlbum.get("id"))) {
                    MaterialDialog dialog = new MaterialDialog.Builder(this)
                            .title(R.string.app_name)
                            .content("You have no files shared with you.")
                            .positiveText(R.string.dialog_ok)
                            .positiveFocus(true)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    ThumbnailActivity.this.finish();
                                }
                            })
                            .negativeText(R.string.menu_refresh)
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    ThumbnailActivity.this.refresh();
                                }
                            })
                            .build();
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                    dialog.show();
                }
            } else {
                ReviewUtils.listThumbnails(this, SDKHelper.isTV(this), Constants.AMAZON_STORE);
            }
        } catch (Throwable t) {
            Bravazo.log("", t);
        }
    }

    /**
     * Shows or hides the top banner by purchase state: during the trial it shows the days left,
     * after expiry an expired message, and when entitled it hides. The click listener and layout
     * callback are added only when visibility actually changes, so repeated calls just update the
     * text.
     */
    public void checkTrial() {
        final View layout = findViewById(R.id.trial_layout);
        if (IAP.isTrial(this)) {
            String text = SDKHelper.isTV(this) ? getResources().getString(com.bravazo.sharedlibrary.R.string.trialdays_tv) : getResources().getString(com.bravazo.sharedlibrary.R.string.trialdays_phone);
            // Remaining time is rounded down to whole days and 1 is added: 36 hours left shows 2,
            // and 1 hour left shows 1.
            long days = TimeUnit.MILLISECONDS.toDays(IAP.trialRemaining(this)) + 1;
            ((TextView) findViewById(R.id.trial_text)).setText(String.format(text, days));
            if (layout.getVisibility() != View.VISIBLE) {
                layout.setVisibility(View.VISIBLE);
                if (m_gridView != null) {
                    // D-pad up from the grid leads to the banner.
                    m_gridView.setNextFocusUpId(R.id.trial_layout);
                }
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        IAP.show(ThumbnailActivity.this);
                    }
                });
                // One-shot layout listener: it removes itself on the first layout pass and then
                // recomputes the header sizes.
                final ViewTreeObserver observer = layout.getViewTreeObserver();
                if (observer.isAlive()) {
                    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            recalculateHeaderSizes();
                        }
                    });
                }
            }
        } else if (!IAP.isEntitled(this)) {
            ((TextView) findViewById(R.id.trial_text)).setText(SDKHelper.isTV(this) ? com.bravazo.sharedlibrary.R.string.trialexpired_tv : com.bravazo.sharedlibrary.R.string.trialexpired_phone);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Former subscribers see a subscription-expired text in place of the trial-expired
            // one.
            if (prefs.getBoolean("has_been_subscriber", false)) {
                ((TextView) findViewById(R.id.trial_text)).setText(com.bravazo.sharedlibrary.R.string.subscriptionexpired);
            }
            if (layout.getVisibility() != View.VISIBLE) {
                layout.setVisibility(View.VISIBLE);
                if (m_gridView != null) {
                    m_gridView.setNextFocusUpId(R.id.trial_layout);
                }
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        IAP.show(ThumbnailActivity.this);
                    }
                });
                final ViewTreeObserver observer = layout.getViewTreeObserver();
                if (observer.isAlive()) {
                    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            recalculateHeaderSizes();
                        }
                    });
                }
            }
        } else {
            if (layout.getVisibility() != View.GONE) {
                layout.setVisibility(View.GONE);
                final ViewTreeObserver observer = layout.getViewTreeObserver();
                if (observer.isAlive()) {
                    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            recalculateHeaderSizes();
                        }
                    });
                }
            }
        }
    }

    public GridView getGridView() {
        return m_gridView;
    }

    public Bravazo getBravazo() {
        return m_bravazo;
    }

    public SnapAlbum getSmugAlbum() {
        return m_snapAlbum;
    }

    /**
     * Read under the lock and compared later through canApplyImagesResult.
     */
    public long captureImagesRevision() {
        synchronized (mDLNAAlbumSnapshotLock) {
            return mImagesRevision;
        }
    }

    /**
     * False once the activity is finishing or destroyed, or when any DLNA snapshot was accepted or
     * applied after the revision was captured.
     */
    public boolean canApplyImagesResult(long revision) {
        synchronized (mDLNAAlbumSnapshotLock) {
            return !mDestroyed && !isFinishing() && !isDestroyed() && revision == mImagesRevision;
        }
    }

    /**
     * Listener callback that may run off the UI thread. It drops snapshots for other servers or
     * albums, inactive connections, and generations not newer than the latest accepted: generation
     * 5 then 4 keeps only 5. An accepted snapshot copies the list, bumps the revision to void
     * in-flight load results, and is applied on the UI thread.
     */
    @Override
    public void onDLNAAlbumRefreshed(String serverId, String albumId, long generation, List<SnapImage> images) {
        if (images == null || isFinishing() || isDestroyed() || m_snapAlbum == null
                || !PhotoUtils.isDLNA(m_snapAlbum.m_data)
                || !Bravazo.isActiveDLNAConnection(this, serverId)) {
            return;
        }
        Object currentAlbumId = m_snapAlbum.get("id");
        if (currentAlbumId == null || !currentAlbumId.equals(albumId)) {
            return;
        }
        // The generation test and update share one locked block, so two concurrent callbacks
        // cannot both accept the same generation.
        synchronized (mDLNAAlbumSnapshotLock) {
            if (mDestroyed || generation <= mLatestDLNAAlbumGeneration) {
                return;
            }
            mLatestDLNAAlbumGeneration = generation;
            mImagesRevision++;
            mPendingDLNAAlbumSnapshot = new PendingDLNAAlbumSnapshot(serverId, albumId, generation, new ArrayList<>(images));
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                applyPendingDLNAAlbumSnapshot();
            }
        });
    }

    /**
     * UI-thread step that shows the pending snapshot. While paused it returns and leaves the
     * snapshot for onResume; if the album or connection changed since arrival the snapshot is
     * discarded. Otherwise it is filtered the same way as loaded images, shown, and marked
     * applied, and the revision is bumped again so a load started before this point cannot
     * overwrite it.
     */
    private void applyPendingDLNAAlbumSnapshot() {
        final PendingDLNAAlbumSnapshot snapshot;
        synchronized (mDLNAAlbumSnapshotLock) {
            if (mDestroyed || isFinishing() || isDestroyed() || !mCanApplyDLNAAlbumSnapshots || mPendingDLNAAlbumSnapshot == null) {
                return;
            }
            snapshot = mPendingDLNAAlbumSnapshot;
        }
        if (m_snapAlbum == null || !snapshot.mAlbumId.equals(m_snapAlbum.get("id"))
                || !Bravazo.isActiveDLNAConnection(this, snapshot.mConnectionId)) {
            synchronized (mDLNAAlbumSnapshotLock) {
                // Identity check: a newer snapshot stored by another thread meanwhile is left
                // pending.
                if (mPendingDLNAAlbumSnapshot == snapshot) {
                    mPendingDLNAAlbumSnapshot = null;
                }
            }
            return;
        }
        List<SnapImage> filteredImages = GetImagesAsyncTask.applyFilters(this, snapshot.mImages);
        replaceImagesFromDLNAAlbumSnapshot(filteredImages, snapshot.mGeneration);
        synchronized (mDLNAAlbumSnapshotLock) {
            // max keeps the applied generation from going backward.
            mAppliedDLNAAlbumGeneration = Math.max(mAppliedDLNAAlbumGeneration, snapshot.mGeneration);
            mImagesRevision++;
            if (mPendingDLNAAlbumSnapshot == snapshot) {
                mPendingDLNAAlbumSnapshot = null;
            }
        }
    }

    /**
     * Back first scrolls a TV grid to the top when the scrollToTop preference is on, enough time
     * has passed since resume, and the selection lies past the first row (offset 7 in grid, 1 in
     * list): selection 12 in grid jumps to 0 and the screen stays. Next it closes an open search
     * bar. Only then are thumbnail tasks cancelled and the screen left.
     */
    @Override
    public void onBackPressed() {
        final GridView grid = getGridView();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        int offset = LocalTabHelper.isList(getBaseContext()) ? 1 : 7;
        if (SDKHelper.isTV(this) && prefs.getBoolean("scrollToTop", false) && System.currentTimeMillis() - mLastResume > RemoteConfig.number("last_resume_on_back2") && grid != null && grid.getSelectedItemPosition() >= offset) {
            grid.setSelection(0);
            return;
        }
        if (findViewById(R.id.search_layout).getVisibility() == View.VISIBLE) {
            onSearch(true);
            return;
        }
        cancelTasks();
        super.onBackPressed();
    }


    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(m_searchField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }

    private void onSearch() {
        onSearch(false);
    }

    /**
     * Toggles the search bar against the sort header. Closing resets the favorites filter, clears
     * the text and filter and hides the keyboard; opening focuses the field and shows the
     * keyboard. With closeOnly true a closed bar stays closed, which is how back uses it.
     */
    private void onSearch(boolean closeOnly) {
        final View layout = findViewById(R.id.search_layout);
        final View sortLayout = findViewById(R.id.sort_layout);
        if (layout.getVisibility() == View.VISIBLE) {
            layout.setVisibility(View.GONE);
            if (m_gridView != null) {
                resetRatingFilter();
                m_searchField.setText("");
                if (m_gridView.getAdapter() instanceof ListItemAdapter) {
                    ((ListItemAdapter) m_gridView.getAdapter()).filter("");
                } else if (m_gridView.getAdapter() instanceof SharedImageAdapter) {
                    ((SharedImageAdapter) m_gridView.getAdapter()).filter("");
                }
            }
            hideKeyboard();
            sortLayout.setVisibility(View.VISIBLE);
            final ViewTreeObserver observer = sortLayout.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        sortLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        recalculateHeaderSizes();
                    }
                });
            }
        } else {
            if (!closeOnly) {
                sortLayout.setVisibility(View.GONE);
                layout.setVisibility(View.VISIBLE);
                findViewById(R.id.searchField).requestFocus();
                showKeyboard(m_searchField);
                final ViewTreeObserver observer = layout.getViewTreeObserver();
                if (observer.isAlive()) {
                    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            recalculateHeaderSizes();
                        }
                    });
                }
            }
        }
    }

    /**
     * Cancels a pending loading timer and dismisses any progress dialog, stopping the swipe
     * spinner along with it; dismiss errors are logged and the dialog reference is cleared either
     * way.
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
        if (m_progressDialog != null) {
            try {
                mSwipeLayout.setRefreshing(false);
                m_progressDialog.dismiss();
            } catch (Exception exception) {
                Bravazo.log("", exception);
            }

            m_progressDialog = null;
        }
    }

    @Override
    public void setProgress(MaterialDialog dialog) {
        m_progressDialog = dialog;
    }

    /**
     * Snapshot application stops first. The first visible position is stored in the launch intent
     * for populate to restore, the media scanner is disconnected, thumbnail prefetch is restarted,
     * and the pause time is kept for onResume.
     */
    @Override
    protected void onPause() {
        Bravazo.log("ThumbnailActivity onPause");
        synchronized (mDLNAAlbumSnapshotLock) {
            mCanApplyDLNAAlbumSnapshots = false;
        }
        stopProgress();
        GridView grid = (GridView) findViewById(R.id.grid);
        if (grid != null) {
            int position = grid.getFirstVisiblePosition();
            Intent intent = getIntent();
            intent.putExtra("selection", position);
        }
        if (m_scanner != null) {
            m_scanner.disconnect();
            m_scanner = null;
        }
        Prefetcher.restartThumbnails(this);
        mOnPauseTime = System.currentTimeMillis();
        super.onPause();
    }

    /**
     * Cancels the current adapter's tasks and restarts the shared thumbnail task queues.
     */
    public void cancelTasks() {
        GridView grid = (GridView) findViewById(R.id.grid);
        if (grid != null) {
            cancelAdapterTasks(grid.getAdapter());
        }
        ThumbBaseAsyncTask.restart();
        SMBThumbBaseAsyncTask.restart();
    }

    /**
     * Column count depends on orientation and width, so the current images are repopulated into a
     * new adapter.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (m_gridView != null) {
            List<SnapImage> list = null;
            if (m_gridView.getAdapter() instanceof ThumbnailListAdapter) {
                list = ((ThumbnailListAdapter) m_gridView.getAdapter()).getImages();
            } else if (m_gridView.getAdapter() instanceof ListItemAdapter) {
                list = Arrays.asList(((ListItemAdapter) m_gridView.getAdapter()).getImages());
            }
            if (list != null) {
                populate(list);
            }
        }
    }

    /**
     * Re-reads favorites and resets video state. After a pause, local albums always reload with
     * the first flag true; other albums reload only if RefreshUtils saw a refresh since the pause
     * or favorites changed while an adapter exists. Snapshots are enabled only after
     * super.onResume, then any pending one is applied.
     */
    @Override
    protected void onResume() {
        Bravazo.log("ThumbnailActivity onResume");
        LegacyRatingFavoriteStore oldFavorites = m_favorites;
        readFavorites();
        PlayVideoTask.mActiveTask = null;
        VideoActivity.mShowingVideo = false;
        VideoActivity.sGalleryActivity = null;
        ExoUtils.clearPreloads();
        mLastResume = System.currentTimeMillis();
        checkTrial();
        boolean wasRefreshed = false;
        if (m_snapAlbum != null && mOnPauseTime > 0) {
            wasRefreshed = RefreshUtils.hasRefreshedSince(this, mOnPauseTime, (String) m_snapAlbum.get("id"));
        }
        boolean dirty = !m_favorites.equals(oldFavorites) && m_gridView != null && m_gridView.getAdapter() != null;
        if (m_snapAlbum != null && mOnPauseTime > 0 && PhotoUtils.isLocalType(m_snapAlbum.m_data)) {
            new GetImagesAsyncTask(this, true, true).execute();
        } else if (wasRefreshed || dirty) {
            new GetImagesAsyncTask(this, false, true).execute();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        mSwipeLayout.setEnabled(prefs.getBoolean("swipeToRefresh", true));
        View root = findViewById(R.id.mainLayout);
        if (root != null) {
            int adjust = prefs.getInt("calibrate", 0);
            // TV adds 8 dp of top padding on top of the calibrate margin.
            root.setPadding(adjust, adjust + (SDKHelper.isTV(this) ? SDKHelper.scaleToDPI(this, 8) : 0), adjust, adjust);
        }
        super.onResume();
        synchronized (mDLNAAlbumSnapshotLock) {
            mCanApplyDLNAAlbumSnapshots = true;
        }
        applyPendingDLNAAlbumSnapshot();
    }

    /**
     * mDestroyed is set under the lock before anything else, so pending snapshot and focus
     * runnables return early; the listener removal mirrors its registration in onCreate.
     */
    @Override
    protected void onDestroy() {
        synchronized (mDLNAAlbumSnapshotLock) {
            mDestroyed = true;
            mCanApplyDLNAAlbumSnapshots = false;
            mPendingDLNAAlbumSnapshot = null;
        }
        if (m_bravazo != null && m_snapAlbum != null && PhotoUtils.isDLNA(m_snapAlbum.m_data)) {
            m_bravazo.removeDLNAAlbumRefreshListener(this);
        }
        cancelTasks();
        if (m_scanner != null) {
            m_scanner.disconnect();
            m_scanner = null;
        }
        super.onDestroy();
    }

    public class LastConfiguration {
        public int m_ratingFilter = 0;
        public String m_tagFilter = "";
    }

    /**
     * Only a set filter is retained; otherwise the parent's result is returned and onCreate
     * restores nothing.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        if (m_ratingFilter > 0 || m_tagFilter.length() > 0) {
            LastConfiguration lc = new LastConfiguration();
            lc.m_ratingFilter = m_ratingFilter;
            lc.m_tagFilter = m_tagFilter;
            return lc;
        } else {
            return super.onRetainCustomNonConfigurationInstance();
        }
    }

    /**
     * Long press starts multiselect with an action mode and selects the pressed position, except
     * on TV, for DLNA albums, or when multiselect is already on.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (!isMultiselect() && !SDKHelper.isTV(this) && !PhotoUtils.isDLNA(m_snapAlbum.m_data)) {
            enableMultiselect();
            m_actionMode = SDKHelper.startActionMode(this);
            if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
                int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
                if (position >= 0) {
                    setSelected(position, true);
                    updateView(position);
                    SDKHelper.invalidateActionMode(m_actionMode);
                }
            }
        }
    }

    /**
     * Each action acts on the adapter item at m_position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.details: {
                SnapImage image = null;
                image = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
                showImageInfo(m_position);
                return true;
            }
            case R.id.hide: {
                SnapImage image = null;
                image = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                String id = (String) image.get("id");
                SharedPreferences.Editor edit = prefs.edit();
                // Hiding writes "a" plus the item id and turns on hideAlbums, committed through
                // SDKHelper, then reloads; unhide writes false and reloads.
                edit.putBoolean("a" + id, true);
                edit.putBoolean("hideAlbums", true);
                SDKHelper.commit(edit);

                new GetImagesAsyncTask(this, false, true).execute();
                return true;
            }
            case R.id.unhide: {
                SnapImage image = null;
                image = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                String id = (String) image.get("id");
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("a" + id, false);
                SDKHelper.commit(edit);
                new GetImagesAsyncTask(this, false, true).execute();
                return true;
            }
            case R.id.copy: {
                SnapImage image = null;
                image = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
                List<SnapImage> list = new ArrayList<SnapImage>();
                list.add(image);
                ImageContextMenu.copy(this, m_bravazo, m_snapAlbum, list);
                return true;
            }
            case R.id.send: {
                SnapImage image = null;
                image = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
                m_progressDialog = ImageContextMenu.sendImage(this, m_bravazo, m_snapAlbum, image);
                return true;
            }
            case R.id.move: {
                SnapImage image = null;
                image = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
                List<SnapImage> list = new ArrayList<SnapImage>();
                list.add(image);
                ImageContextMenu.move(this, m_bravazo, m_snapAlbum, list);
                return true;
            }
            case R.id.delete: {
                SnapImage image = null;
                image = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
                ImageContextMenu.delete(this, m_bravazo, false, (String) image.get("id"), "folder".equals(image.get("type")), image);
                return true;
            }
            case R.id.save: {
                SnapImage image = null;
                image = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
                // Saving a folder asks first; the message names a folder built from the item's
                // description with slashes turned into spaces, or a fixed default name when there
                // is none: "Trips/Summer" becomes "Trips Summer".
                if ("folder".equals(image.get("type"))) {
                    String dirname = (String) image.get("description");
                    if (dirname == null)
                        dirname = "gFolio";
                    dirname = dirname.replace("/", " ");
                    File dir = new File(SDKHelper.getDownloadDirectory(this), dirname);
                    MaterialDialog dialog = new MaterialDialog.Builder(this)
                            .title(R.string.menu_savelocally)
                            .content("This folder's original photos will be downloaded to " + dir.getAbsolutePath() + "/.\n\nThis could take some time and use some battery. Are you sure you want to do this?")
                            .positiveText(R.string.dialog_yes)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    onSave();
                                }
                            })
                            .negativeText(R.string.dialog_no)
                            .build();
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                    dialog.show();
                } else {
                    onSave();
                }
                return true;
            }
            case R.id.wallpaper: {
                onSetWallpaper();
                return true;
            }
            // The map screen receives a one-element image array with the album and account.
            case R.id.showmap: {
                SnapImage image = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
                SnapImage[] array = {image};
                Intent intent = new Intent(this, GoogleMapActivity.class);
                intent.putExtra("image", array);
                intent.putExtra("album", m_snapAlbum);
                intent.putExtra("account", m_bravazo.getAccount());
                startActivity(intent);
                return true;
            }
            case R.id.sendurl: {
                SnapImage image = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
                m_progressDialog = ImageContextMenu.sendImageURL(this, m_bravazo, m_snapAlbum, image);
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    private void showImageInfo(int which) {
        Intent intent = new Intent(this, GalleryActivity.class);
        intent.putExtra("account", getBravazo().getAccount());
        intent.putExtra("album", getSmugAlbum());
        intent.putExtra("selection", which);
        intent.putExtra("filter", getRatingFilter());
        intent.putExtra("tagFilter", getTagFilter());
        intent.putExtra("showInfo", true);
        ListAdapter adapter = m_gridView.getAdapter();
        if (adapter instanceof ListItemAdapter) {
            intent.putExtra("search", ((ListItemAdapter) adapter).getFilter());
        } else if (adapter instanceof SharedImageAdapter) {
            intent.putExtra("search", ((SharedImageAdapter) adapter).getFilter());
        }

        startActivityForResult(intent, 202);
    }

    /**
     * Request codes pair with the requests below: 1 saves an item, 2 sets wallpaper, 3 saves the
     * album; empty results or a denial do nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onSavePermission();
        }
        if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onSetWallpaperPermission();
        }
        if (requestCode == 3 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onSaveAlbumPermission();
        }
    }

    public void onSetWallpaper() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SET_WALLPAPER) == PackageManager.PERMISSION_GRANTED) {
            onSetWallpaperPermission();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SET_WALLPAPER}, 2);
        }
    }

    public void onSetWallpaperPermission() {
        SnapImage image = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
        m_progressDialog = WallpaperManager.setWallpaper(this, m_bravazo, m_snapAlbum, image);
    }

    /**
     * From Android Q on no storage permission is requested and the save proceeds directly.
     */
    public void onSave() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            onSavePermission();
        }
    }

    public void onSavePermission() {
        SnapImage image = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
        if ("folder".equals(image.get("type"))) {
            final String title = getResources().getString(R.string.app_name);
            m_progressDialog = MyProgressDialog.show(this, title, getResources().getString(R.string.savingtext), true, true);

            File dir = new File(SDKHelper.getDownloadDirectory(this), title);
            // Cancelling the progress dialog cancels the download task.
            final SaveAlbumAsyncTask task = new SaveAlbumAsyncTask(this, getBravazo(), image, dir, m_progressDialog);
            task.execute();
            m_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    task.cancel(true);
                }
            });
        } else {
            m_progressDialog = ImageContextMenu.saveImage(this, m_bravazo, m_snapAlbum, image);
        }
    }

    /**
     * The cast menu is used when available, and any failure inflating it falls back to the
     * non-cast menu. On TV, search, slideshow, refresh and settings always show with text, their
     * titles prefixed by a space.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        try {
            if (shouldUseCastMenu())
            {
                inflater.inflate(R.menu.thumbnailsmenu, menu);
                createCastButton(menu);
            } else {
                inflater.inflate(R.menu.thumbnailsmenu_noncast, menu);
            }
        } catch (Throwable t) {
            Bravazo.log("error creating cast containing menu", t);
            inflater.inflate(R.menu.thumbnailsmenu_noncast, menu);
        }
        if (SDKHelper.isTV(this)) {
            MenuItem item;
            item = menu.findItem(R.id.search);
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
     * Menu order matters here: items before selectAll are hidden, selectAll and everything after
     * it are visible only in multiselect, and items from moveMultiple onward are enabled only with
     * a non-empty selection, while cancel is never disabled. Outside multiselect the main actions
     * are then shown again, and search is hidden when the showFilter preference is off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int size = menu.size();
        // visibility and enabled state carry over to following items
        boolean visible = false;
        boolean enabled = true;
        for (int i = 0; i < size; i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == R.id.selectAll) {
                visible = isMultiselect();
                if (m_selectAll) {
                    item.setTitle(R.string.menu_selectall);
                } else {
                    item.setTitle(R.string.menu_deselectall);
                }
                enabled = true;
            } else if (item.getItemId() == R.id.moveMultiple) {
                visible = isMultiselect();
                enabled = getSelection().size() > 0;
            }
            item.setVisible(visible);
            if (item.getItemId() != R.id.cancel)
                item.setEnabled(enabled);
        }
        if (!isMultiselect()) {
            menu.findItem(R.id.overflow).setVisible(true);
            menu.findItem(R.id.search).setVisible(true);
            menu.findItem(R.id.slideshow).setVisible(true);
            menu.findItem(R.id.refresh).setVisible(true);
            menu.findItem(R.id.settings).setVisible(SDKHelper.isTV(this));
        }
        prepareCastButton(menu);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        if (!prefs.getBoolean("showFilter", true)) {
            menu.findItem(R.id.search).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (m_gridView == null)
            return true;
        return handleOptionSelected(item.getItemId());
    }

    /**
     * Menu key events go straight to onKeyDown and onKeyUp instead of the default dispatch, so the
     * key opens the overflow sheet.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        boolean isDown = action == KeyEvent.ACTION_DOWN;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                if (isDown) {
                    return onKeyDown(keyCode, event);
                } else {
                    return onKeyUp(keyCode, event);
                }
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    /**
     * The menu key opens the overflow sheet and the media play keys start a slideshow.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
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
     * Shared handler for menu items, keys and bottom-sheet rows; returns false for ids it does not
     * handle.
     */
    public boolean handleOptionSelected(int id) {
        switch (id) {
            case R.id.cancel: {
                disableMultiselect();
                return true;
            }
            case R.id.selectAll: {
                if (m_selectAll) {
                    m_selectAll = false;
                    selectAll(true);
                } else {
                    m_selectAll = true;
                    selectAll(false);
                }
                return true;
            }
            case R.id.selectMultiple: {
                enableMultiselect();
                m_actionMode = SDKHelper.startActionMode(this);
                return true;
            }
            case R.id.deleteMultiple: {
                deleteMultiple();
                disableMultiselect();
                return true;
            }
            case R.id.shareMultiple: {
                shareMultiple();
                disableMultiselect();
                return true;
            }
            case R.id.copyMultiple: {
                copyMultiple();
                disableMultiselect();
                return true;
            }
            case R.id.moveMultiple: {
                moveMultiple();
                disableMultiselect();
                return true;
            }
            case R.id.newalbum: {
                Intent intent = new Intent(this, CreateAlbumActivity.class);
                intent.putExtra("account", m_bravazo.getAccount());
                String basePath = (String) m_snapAlbum.get("id");
                intent.putExtra("basePath", basePath);
                String baseTitle = (String) m_snapAlbum.get("title");
                intent.putExtra("baseTitle", baseTitle);
                intent.putExtra("album", m_snapAlbum);
                startActivityForResult(intent, Constants.ACTIVITY_CREATE);
                return true;
            }
            case R.id.slideshow: {
                Analytics.logEvent("action_slideshow");
                // During the trial the slideshow may be replaced by a purchase prompt; otherwise
                // its use is counted.
                if (IAP.isTrial(this) && IAP.canShowOnSlideshow(this)) {
                    IAP.showOnSlideshow(this);
                    return true;
                }
                IAP.incrementSlideshow(this);
                BaseAdapter adapter = ((BaseAdapter) ((GridView) findViewById(R.id.grid)).getAdapter());
                int size = adapter.getCount();
                if (size == 0) {
                    MaterialDialog dialog = new MaterialDialog.Builder(this)
                            .title(R.string.app_name)
                            .content(R.string.photosempty)
                            .positiveText(R.string.dialog_ok)
                            .positiveFocus(true)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    ThumbnailActivity.this.finish();
                                }
                            })
                            .negativeText(R.string.menu_refresh)
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    ThumbnailActivity.this.refresh();
                                }
                            })
                            .build();
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                    dialog.show();
                } else {
                    // Any folder item switches to StartSlideshowTask over the whole album behind a
                    // loading dialog; otherwise the gallery opens in slideshow mode with the
                    // current filters.
                    for (int i = 0; i < size; i++) {
                        if ("folder".equals(((SnapImage) adapter.getItem(i)).get("type"))) {
                            m_progressDialog = MyProgressDialog.show(this, getString(R.string.app_name), getString(com.bravazo.sharedlibrary.R.string.loading_photo_data), true, true);
                            List<SnapAlbum> list = new ArrayList<SnapAlbum>();
                            list.add(getSmugAlbum());
                            new StartSlideshowTask(this, getBravazo(), list, true).execute();
                            return true;
                        }
                    }
                    Intent intent = new Intent();
                    intent.setClass(this, GalleryActivity.class);
                    intent.putExtra("account", getBravazo().getAccount());
                    intent.putExtra("album", getSmugAlbum());
                    intent.putExtra("slideshow", true);
                    intent.putExtra("filter", getRatingFilter());
                    intent.putExtra("tagFilter", getTagFilter());
                    ListAdapter listAdapter = m_gridView.getAdapter();
                    if (listAdapter instanceof ListItemAdapter) {
                        intent.putExtra("search", ((ListItemAdapter) listAdapter).getFilter());
                    } else if (listAdapter instanceof SharedImageAdapter) {
                        intent.putExtra("search", ((SharedImageAdapter) listAdapter).getFilter());
                    }
                    startActivityForResult(intent, 202);
                }
                return true;
            }
            case R.id.filter: {
                toggleFavoriteFilter();
                return true;
            }
            case R.id.search: {
                Analytics.logEvent("action_search");
                onSearch();
                return true;
            }
            case R.id.sort: {
                showSort();
                return true;
            }
            // Builds the album-actions sheet on each open; each row is hidden when its action does
            // not apply to this album, source or device.
            case R.id.overflow: {
                Analytics.logEvent("action_overflow");
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

                final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(this, R.style.BottomSheetDialog);
                final View sheetView = getLayoutInflater().inflate(R.layout.thumbnails_bottomsheet, null);
                if (SDKHelper.isTV(this)) {
                    int adjust = prefs.getInt("calibrate", 0) + 2;
                    sheetView.setPadding(adjust, adjust, adjust, adjust);

                    View nestedLayout = sheetView.findViewById(R.id.nested_layout);
                    if (nestedLayout != null) {
                        nestedLayout.setPadding(SDKHelper.scaleToDPI(this, 8), 0, SDKHelper.scaleToDPI(this, 8), 0);
                    }
                }
                // The header shows the album title with its cover loaded asynchronously; with no
                // title the header is hidden.
                final String title = (String) m_snapAlbum.get("title");
                if (title != null) {
                    sheetView.findViewById(R.id.bottom_sheet_header).setVisibility(View.VISIBLE);
                    ((TextView) sheetView.findViewById(R.id.bottom_sheet_header_title)).setText(title);
                    final ImageView imageView = ((ImageView) sheetView.findViewById(R.id.bottom_sheet_header_icon));
                    imageView.setImageBitmap(null);
                    try {
                        new GetAlbumImageAsyncTask(ThumbnailActivity.this, m_bravazo, imageView, m_snapAlbum).execute();
                    } catch (Throwable t) {
                        Bravazo.log("", t);
                    }
                } else {
                    sheetView.findViewById(R.id.bottom_sheet_header).setVisibility(View.GONE);
                }
                sheetView.findViewById(R.id.action_sendlogs).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View vp) {
                        handleOptionSelected(R.id.sendLogs);
                        mBottomSheetDialog.dismiss();
                    }
                });
                if (!Constants.DEBUG_EMAIL) {
                    sheetView.findViewById(R.id.action_sendlogs).setVisibility(View.GONE);
                }

                sheetView.findViewById(R.id.action_multiselect).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View vp) {
                        Analytics.logEvent("action_multiselect");
                        handleOptionSelected(R.id.selectMultiple);
                        mBottomSheetDialog.dismiss();
                    }
                });
                // Multiselect is hidden on TV and for other, contact, search and DLNA albums.
                if (SDKHelper.isTV(this) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || m_snapAlbum.isContact() || m_snapAlbum.isSearch() || PhotoUtils.isDLNA(m_snapAlbum.m_data)) {
                    sheetView.findViewById(R.id.action_multiselect).setVisibility(View.GONE);
                }

                sheetView.findViewById(R.id.action_filter).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View vp) {
                        Analytics.logEvent("action_filter");
                        showFavoriteFilter();
                        mBottomSheetDialog.dismiss();
                    }
                });

                sheetView.findViewById(R.id.action_sort).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View vp) {
                        Analytics.logEvent("action_sort");
                        View sortButton = findViewById(R.id.sort_button);
                        if (sortButton != null) {
                            sortButton.callOnClick();
                        }
                        mBottomSheetDialog.dismiss();
                    }
                });

                sheetView.findViewById(R.id.action_new_folder).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View vp) {
                        Analytics.logEvent("action_new_folder");
                        handleOptionSelected(R.id.newalbum);
                        mBottomSheetDialog.dismiss();
                    }
                });
                // New folder is hidden for network or local sources, read-only mode, TV, and
                // other, shortcut, shared and root-photos albums.
                if (PhotoUtils.isNetworkOrLocalActive(this) || prefs.getBoolean("readonly", false) || SDKHelper.isTV(this) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || m_snapAlbum.get("shortcut") != null || m_snapAlbum.get("shared") != null || "ROOTPHOTOS".equals(m_snapAlbum.get("id"))) {
                    sheetView.findViewById(R.id.action_new_folder).setVisibility(View.GONE);
                }

                sheetView.findViewById(R.id.action_export).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View vp) {
                        Analytics.logEvent("action_export");
                        mBottomSheetDialog.dismiss();
                        String sure = getString(com.bravazo.sharedlibrary.R.string.download_folder_sure);
                        MaterialDialog dialog = new MaterialDialog.Builder(ThumbnailActivity.this)
                                .title(R.string.menu_savelocally)
                                .content(sure)
                                .positiveText(R.string.dialog_yes)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        onSaveAlbum();
                                    }
                                })
                                .negativeText(R.string.dialog_no)
                                .positiveFocus(true)
                                .build();
                        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                        dialog.show();
                    }
                });
                // Export is hidden when a network-or-local source is active but not a network one,
                // on TV unless local photos are enabled, and for other albums.
                if ((PhotoUtils.isNetworkOrLocalActive(this) && !PhotoUtils.isNetworkActive(this)) || (!prefs.getBoolean("enable_local_photos", false) && SDKHelper.isTV(this)) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum)) {
                    sheetView.findViewById(R.id.action_export).setVisibility(View.GONE);
                }

                final ImageButton uploadButton = (ImageButton) findViewById(R.id.uploadbutton);
                sheetView.findViewById(R.id.action_upload).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View vp) {
                        Analytics.logEvent("action_upload");
                        Analytics.logTrialAction(ThumbnailActivity.this, "upload");
                        uploadButton.callOnClick();
                        mBottomSheetDialog.dismiss();
                    }
                });
                // The upload row mirrors the header upload button: it is hidden whenever that
                // button is, and tapping it clicks the button.
                if (uploadButton == null || uploadButton.getVisibility() != View.VISIBLE) {
                    sheetView.findViewById(R.id.action_upload).setVisibility(View.GONE);
                }
                BottomSheetItem layoutItem = ((BottomSheetItem) sheetView.findViewById(R.id.action_grid));

                // Tapping a row and flipping its switch both go through the row's click listener.
                // The layout toggle reloads and reruns initHeader so the header icon matches.
                layoutItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View vp) {
                        Analytics.logEvent("layout_button");
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        boolean isList = LocalTabHelper.isList(getBaseContext());
                        LocalTabHelper.setList(getBaseContext(), !isList);
                        new GetImagesAsyncTask(ThumbnailActivity.this, false, false).execute();
                        initHeader();
                        mBottomSheetDialog.dismiss();
                    }
                });
                boolean isList = LocalTabHelper.isList(getBaseContext());
                layoutItem.setSwitchListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        sheetView.findViewById(R.id.action_grid).callOnClick();
                    }
                }, !isList);

                BottomSheetItem hideItem = ((BottomSheetItem) sheetView.findViewById(R.id.action_hideshow));
                hideItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View vp) {
                        Analytics.logEvent("action_hideshow");
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        // Hidden state lives under "a" plus the album id and is read at tap time;
                        // hide and unhide only write it and return RESULT_LIGHT_REFRESH for the
                        // caller to reload.
                        if (prefs.getBoolean("a" + (String) m_snapAlbum.get("id"), false)) {
                            handleOptionSelected(R.id.unhide);
                        } else {
                            handleOptionSelected(R.id.hide);
                        }
                        mBottomSheetDialog.dismiss();
                    }
                });
                final String albumId = (String) m_snapAlbum.get("id");
                final boolean hidden = prefs.getBoolean("a" + albumId, false);
                hideItem.setSwitchListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        sheetView.findViewById(R.id.action_hideshow).callOnClick();
                    }
                }, hidden);

                BottomSheetItem offlineItem = ((BottomSheetItem) sheetView.findViewById(R.id.action_offline));
                offlineItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View vp) {
                        Analytics.logEvent("action_offline");
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        String key = (String) m_snapAlbum.get("id");
                        // Offline sync per album defaults to on and is flipped under "sync" plus
                        // the album id.
                        boolean sync = prefs.getBoolean("sync" + key, true);
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean("sync" + key, !sync);
                        edit.apply();
                        mBottomSheetDialog.dismiss();
                    }
                });
                final boolean synchronize = prefs.getBoolean("sync" + albumId, true);
                offlineItem.setSwitchListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        sheetView.findViewById(R.id.action_offline).callOnClick();
                    }
                }, synchronize);
                // The offline row is hidden for network or local sources, on TV, for hidden
                // albums, or when the global synchronize preference is off.
                if (PhotoUtils.isNetworkOrLocalActive(this) || SDKHelper.isTV(this) || hidden || !prefs.getBoolean("synchronize", true)) {
                    sheetView.findViewById(R.id.action_offline).setVisibility(View.GONE);
                }

                sheetView.findViewById(R.id.action_rename).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View vp) {
                        Analytics.logEvent("action_rename");
                        mBottomSheetDialog.dismiss();
                        showRenameDialog(m_snapAlbum);
                    }
                });
                if (canRenameAlbum()) {
                    sheetView.findViewById(R.id.action_rename).setVisibility(View.VISIBLE);
                } else {
                    sheetView.findViewById(R.id.action_rename).setVisibility(View.GONE);
                }
                sheetView.findViewById(R.id.action_delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View vp) {
                        Analytics.logEvent("action_delete");
                        ImageContextMenu.delete(ThumbnailActivity.this, m_bravazo, true, (String) m_snapAlbum.get("id"), null);
                        mBottomSheetDialog.dismiss();
                    }
                });
                // Delete is hidden in read-only mode, for network or local sources, on TV, and for
                // shortcut, shared, other and root-photos albums.
                if (prefs.getBoolean("readonly", false) || PhotoUtils.isNetworkOrLocalActive(this) || SDKHelper.isTV(this) || m_snapAlbum.get("shortcut") != null || m_snapAlbum.get("shared") != null || SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || "ROOTPHOTOS".equals(m_snapAlbum.get("id"))) {
                    sheetView.findViewById(R.id.action_delete).setVisibility(View.GONE);
                }
                if (PhotoUtils.isNetworkOrLocalActive(this)) {
                    ((BottomSheetItem) sheetView.findViewById(R.id.action_delete)).setText(getResources().getString(com.bravazo.sharedlibrary.R.string.action_delete));
                }

                sheetView.findViewById(R.id.action_settings).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View vp) {
                        handleOptionSelected(R.id.settings);
                        mBottomSheetDialog.dismiss();
                    }
                });

                sheetView.findViewById(R.id.action_reload).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View vp) {
                        Analytics.logEvent("action_reload");
                        refresh();
                        mBottomSheetDialog.dismiss();
                    }
                });
                sheetView.findViewById(R.id.action_reload).setVisibility(View.VISIBLE);
                mBottomSheetDialog.setContentView(sheetView);
                mBottomSheetDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
                mBottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        sheetView.findViewById(R.id.action_reload).requestFocus();
                    }
                });
                mBottomSheetDialog.show();

                return true;
            }
            // A foreground refresh runs only when RefreshUtils allows it for this album and item
            // count; otherwise a toast says a refresh is in progress.
            case R.id.refresh: {
                Analytics.logEvent("action_refresh");
                int size = ((BaseAdapter) ((GridView) findViewById(R.id.grid)).getAdapter()).getCount();
                if (RefreshUtils.shouldForegroundRefresh(this, (String) m_snapAlbum.get("id"), size)) {
                    refresh();
                } else {
                    Toast.makeText(this, R.string.refresh_in_progress, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            case R.id.hide: {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                String albumId = (String) m_snapAlbum.get("id");
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("a" + albumId, true);
                edit.putBoolean("hideAlbums", true);
                SDKHelper.commit(edit);

                setResult(Constants.RESULT_LIGHT_REFRESH);
                return true;
            }
            case R.id.unhide: {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                String albumId = (String) m_snapAlbum.get("id");
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("a" + albumId, false);
                SDKHelper.commit(edit);

                setResult(Constants.RESULT_LIGHT_REFRESH);
                return true;
            }
            case R.id.sendLogs: {
                m_progressDialog = MyProgressDialog.show(this, getString(R.string.app_name), "Sending Logs", true, false);
                new SendLogsAsyncTask(this).execute();
                return true;
            }
            case R.id.settings: {
                Intent intent = new Intent(this, SettingsActivity.class);
                intent.putExtra("account", m_bravazo.getAccount());
                startActivityForResult(intent, 202);
                return true;
            }
            case android.R.id.home: {
                finish();
                return true;
            }
        }
        return false;
    }

    /**
     * The album itself is passed here as the image to rename, and its current title comes from
     * renameTitle.
     */
    private void showRenameDialog(final SnapImage image) {
        if (image == null) {
            return;
        }
        DialogUtils.renameDialog(this, renameTitle(image), new Function1<String, Unit>() {
            @Override
            public Unit invoke(String newTitle) {
                renameImage(image, newTitle);
                return null;
            }
        });
    }

    private void renameImage(SnapImage image, String newTitle) {
        setProgress(MyProgressDialog.show(this, getResources().getString(R.string.app_name), getResources().getString(com.bravazo.sharedlibrary.R.string.rename), true, false));
        new RenameAsyncTask(this, m_bravazo, image, newTitle).execute();
    }

    /**
     * First non-null of name, title and filename; an empty string when all are missing.
     */
    private String renameTitle(SnapImage image) {
        String title = (String) image.get("name");
        if (title == null) {
            title = (String) image.get("title");
        }
        if (title == null) {
            title = (String) image.get("filename");
        }
        return title == null ? "" : title;
    }

    /**
     * Reference comparison: only a rename of this exact album object updates the title and tells
     * the caller to reload.
     */
    public void onRenameComplete(SnapImage album) {
        if (album == m_snapAlbum) {
            updateActionBarTitle();
            setResult(Constants.RESULT_LIGHT_REFRESH);
        }
    }

    private void updateActionBarTitle() {
        if (m_snapAlbum != null) {
            if (!m_snapAlbum.isContact()) {
                if (m_snapAlbum.isGroup()) {
                    setTitle((String) m_snapAlbum.get("name"));
                } else if (m_snapAlbum.isSearch()) {
                    setTitle("Search");
                } else {
                    setTitle((String) m_snapAlbum.get("title"));
                }
            } else {
                String title = (String) m_snapAlbum.get("username");
                if (title != null)
                    setTitle(title);
            }
        }
    }

    /**
     * Rename is blocked in read-only mode, on TV, and for DLNA, other, contact, search, shortcut,
     * shared, root-photos and non-editable albums. Local albums need a parent path, network albums
     * follow NFOLIO, and service albums are always allowed.
     */
    private boolean canRenameAlbum() {
        if (m_snapAlbum == null) {
            return false;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        if (prefs.getBoolean("readonly", false) || SDKHelper.isTV(this) || PhotoUtils.isDLNA(m_snapAlbum.m_data) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || m_snapAlbum.isContact() || m_snapAlbum.isSearch() || m_snapAlbum.get("shortcut") != null || m_snapAlbum.get("shared") != null || "ROOTPHOTOS".equals(m_snapAlbum.get("id")) || Boolean.FALSE.equals(m_snapAlbum.get("editable"))) {
            return false;
        } else if (PhotoUtils.isLocalType(m_snapAlbum.m_data)) {
            if (m_snapAlbum.get(PhotoUtils.getPROP_PARENTPATH()) != null)
                return true;
            else
                return false;
        } else if (PhotoUtils.isNetwork(m_snapAlbum.m_data)) {
            return Constants.NFOLIO;
        } else if (PhotoUtils.isService(m_snapAlbum.m_data)) {
            return true;
        } else {
            return false;
        }
    }

    public void onSaveAlbum() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
        } else {
            onSaveAlbumPermission();
        }
    }

    /**
     * The folder name comes from the title, then the name, then the id, with slashes turned into
     * spaces; cancelling the progress dialog cancels the task.
     */
    public void onSaveAlbumPermission() {
        String dirname = (String) m_snapAlbum.get("title");
        if (dirname == null) {
            dirname = (String) m_snapAlbum.get("name");
        }
        if (dirname == null) {
            dirname = (String) m_snapAlbum.get("id");
        }
        dirname = dirname.replace("/", " ");
        File dir = new File(SDKHelper.getDownloadDirectory(this), dirname);
        m_progressDialog = MyProgressDialog.show(this, getResources().getString(R.string.app_name), getResources().getString(R.string.savingtext), true, true);

        final SaveAlbumAsyncTask task = new SaveAlbumAsyncTask(this, getBravazo(), m_snapAlbum, dir, m_progressDialog);
        task.execute();
        m_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                task.cancel(true);
            }
        });
    }

    public boolean isFavorite(String id) {
        return m_favorites.isFavorite(id);
    }

    /**
     * Service albums read favorites through SDKHelper.openFileInput, others from app-private
     * files, both named ALBUM_R_ plus the album id. A missing file leaves an empty store; other
     * errors are logged and also yield an empty store.
     */
    public void readFavorites() {
        LegacyRatingFavoriteStore favorites = new LegacyRatingFavoriteStore();
        try {
            favorites = LegacyRatingFavoriteStore.read(PhotoUtils.isService(m_snapAlbum.m_data) ? SDKHelper.openFileInput(this, "ALBUM_R_" + m_snapAlbum.get("id")) : openFileInput("ALBUM_R_" + m_snapAlbum.get("id")));
        } catch (FileNotFoundException ex) {
        } catch (Throwable t) {
            Log.e(Constants.LOG_TAG, "Error opening favorite file '" + "ALBUM_R_" + m_snapAlbum.get("id") + "'", t);
        }
        m_favorites = favorites;
    }

    /**
     * Builds a multi-choice dialog of every tag in the adapter with its count. Tags are split on
     * spaces and commas: "beach, sunset beach" counts beach twice and sunset once, listed as
     * "beach (2)" and "sunset (1)" sorted ignoring case. With no tags at all an OK dialog says so
     * instead.
     */
    public static void showTagFilter(final ITagFilterActivity context, SharedImageAdapter adapter) {
        int size = adapter.getCount();
        Map<String, Integer> tags = new HashMap<String, Integer>();
        for (int i = 0; i < size; i++) {
            SnapImage image = (SnapImage) adapter.getItem(i);
            String tagsString = (String) image.get("tags");
            if (tagsString != null) {
                StringTokenizer st = new StringTokenizer(tagsString, " ,");
                while (st.hasMoreTokens()) {
                    String tag = st.nextToken();
                    Integer count = tags.get(tag);
                    if (count == null) {
                        tags.put(tag, 1);
                    } else {
                        tags.put(tag, count + 1);
                    }
                }
            }
        }
        if (tags.size() == 0) {
            Constants.showOKDialog((Context) context, R.string.menu_tagfilter, R.string.error_notags);
        } else {
            List<String> tagList = new ArrayList<String>();
            for (String tag : tags.keySet()) {
                tagList.add(tag + " (" + tags.get(tag) + ")");
            }
            Collections.sort(tagList, new Comparator<String>() {
                @Override
                public int compare(String s, String s2) {
                    return s.compareToIgnoreCase(s2);
                }
            });
            final CharSequence[] sortedTags = new CharSequence[tags.size()];
            for (int i = 0; i < tagList.size(); i++) {
                sortedTags[i] = tagList.get(i);
            }
            // One checked flag per sorted label, read by the positive button to build the filter.
            final boolean[] selections = new boolean[sortedTags.length];
            AlertDialog dialog = new AlertDialog.Builder((Context) context)
                    .setTitle(R.string.menu_tagfilter)
                    .setMultiChoiceItems(sortedTags, selections, new DialogInterface.OnMultiChoiceClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            Log.i("ME", sortedTags[which] + " selected: " + isChecked);
                        }
                    })
                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // Tags never contain spaces, so the first " (" is always the
                                // count suffix, and cutting there recovers the tag. The chosen
                                // tags are joined with single spaces.
                                case DialogInterface.BUTTON_POSITIVE:
                                    String newTags = "";
                                    for (int i = 0; i < selections.length; i++) {
                                        if (selections[i]) {
                                            if (newTags.length() > 0)
                                                newTags += " ";
                                            String tag = sortedTags[i].toString();
                                            newTags += tag.substring(0, tag.indexOf(" ("));
                                        }
                                    }
                                    context.setTagFilter(newTags);
                                    break;
                            }
                        }
                    })
                    .setNegativeButton(R.string.menu_clearfilter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clear filter sets an empty tag filter, which reloads the full list.
                            context.setTagFilter("");
                        }
                    })
                    .show();
            // D-pad left and right move focus between the OK and clear-filter buttons, wrapping in
            // both directions.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        AlertDialog dialog = (AlertDialog) dialogInterface;
                        if (dialog.getButton(AlertDialog.BUTTON_POSITIVE).hasFocus()) {
                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
                        } else {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
                        }
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        AlertDialog dialog = (AlertDialog) dialogInterface;
                        if (dialog.getButton(AlertDialog.BUTTON_NEGATIVE).hasFocus()) {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
                        } else {
                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
                        }
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
    }

    /**
     * Every tag change reloads so the load applies the new filter.
     */
    @Override
    public void setTagFilter(String tagFilter) {
        m_tagFilter = tagFilter;
        new GetImagesAsyncTask(this, false, true).execute();
    }

    public String getTagFilter() {
        return m_tagFilter;
    }

    /**
     * Two-row sheet offering favorites only or all photos, with a check on the active choice and
     * focus placed on it once shown.
     */
    private void showFavoriteFilter() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.BottomSheetDialog);
        View sheetView = getLayoutInflater().inflate(R.layout.thumbnail_filter_bottomsheet, null);
        if (SDKHelper.isTV(this)) {
            int adjust = prefs.getInt("calibrate", 0) + 2;
            sheetView.setPadding(adjust, adjust, adjust, adjust);

            View nestedLayout = sheetView.findViewById(R.id.nested_layout);
            if (nestedLayout != null) {
                nestedLayout.setPadding(SDKHelper.scaleToDPI(this, 8), 0, SDKHelper.scaleToDPI(this, 8), 0);
            }
        }

        sheetView.findViewById(R.id.bottom_sheet_header).setVisibility(View.VISIBLE);
        ((TextView) sheetView.findViewById(R.id.bottom_sheet_header_title)).setText(R.string.filter);
        ((ImageView) sheetView.findViewById(R.id.bottom_sheet_header_icon)).setImageResource(R.drawable.ic_rating_filter);
        View initialFocus;
        initialFocus = sheetView.findViewById(R.id.filter_favorites);
        BottomSheetItem favoritesOnly = ((BottomSheetItem) sheetView.findViewById(R.id.filter_favorites));
        BottomSheetItem allPhotos = ((BottomSheetItem) sheetView.findViewById(R.id.filter_all_photos));
        boolean filtered = m_ratingFilter > 0;
        favoritesOnly.setImageResource(filtered ? R.drawable.ic_check : 0);
        allPhotos.setImageResource(filtered ? 0 : R.drawable.ic_check);
        favoritesOnly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setFavoriteFilter(true);
                dialog.dismiss();
            }
        });
        allPhotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setFavoriteFilter(false);
                dialog.dismiss();
            }
        });
        if (!filtered) {
            initialFocus = allPhotos;
        }
        dialog.setContentView(sheetView);
        dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        final View selectedItem = initialFocus;
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                selectedItem.requestFocus();
            }
        });
        dialog.show();
    }

    private void updateFavoriteFilterButton() {
        FavoriteUi.renderFilterButton((ImageButton) findViewById(R.id.ratingFilter), m_ratingFilter > 0);
    }

    private void toggleFavoriteFilter() {
        setFavoriteFilter(m_ratingFilter <= 0);
    }

    /**
     * Does nothing when the state is unchanged, so choosing the active option does not reload.
     */
    private void setFavoriteFilter(boolean favoritesOnly) {
        boolean enabled = m_ratingFilter > 0;
        if (enabled == favoritesOnly) {
            return;
        }
        m_ratingFilter = favoritesOnly ? 1 : 0;
        updateFavoriteFilterButton();
        new GetImagesAsyncTask(this, false, true).execute();
    }

    public int getRatingFilter() {
        return m_ratingFilter > 0 ? 1 : 0;
    }

    /**
     * Always returns 0 after clearing the filter.
     */
    public int resetRatingFilter() {
        setFavoriteFilter(false);
        return 0;
    }

    /**
     * Selects the first adapter item whose id matches; errors are logged.
     */
    public void selectItem(final String itemID) {
        try {
            if (m_gridView != null) {
                BaseAdapter adapter = ((BaseAdapter) m_gridView.getAdapter());
                if (adapter != null) {
                    for (int i = 0, l = adapter.getCount(); i < l; i++) {
                        Object o = adapter.getItem(i);
                        if (o instanceof SnapImage) {
                            if (itemID.equals(((SnapImage) o).get("id"))) {
                                m_gridView.setSelection(i);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            Bravazo.log("", t);
        }
    }

    /**
     * An invalid_grant flag ends the screen and request 1011 resumes the slideshow. Otherwise fast
     * scroll is rewired, TV may reselect the item last viewed in the gallery, and the result
     * chooses a reload, a refresh, a retry of a pending rename or delete, or a redraw. Only the
     * reload and redraw paths reach super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("invalid_grant", false)) {
            finish();
            return;
        }
        if (requestCode == 1011) {
            handleOptionSelected(R.id.slideshow);
            return;
        } else {
            GridView grid = getGridView();
            if (grid != null)
                enableFastScroll(grid);
            if (SDKHelper.isTV(this) && requestCode == 202 && GalleryActivity.sRestoreOnBack != null && RemoteConfig.bool("select_on_back")) {
                selectItem(GalleryActivity.sRestoreOnBack);
            }
            GalleryActivity.sRestoreOnBack = null;
            if (resultCode == Constants.RESULT_LIGHT_REFRESH || resultCode == Constants.RESULT_CASCADING_REFRESH) {
                // A cascading refresh is passed on to the parent activity before reloading here.
                if (resultCode == Constants.RESULT_CASCADING_REFRESH) {
                    setResult(resultCode);
                }
                new GetImagesAsyncTask(this, false, true).execute();
            } else if (requestCode == Constants.ACTIVITY_CREATE) {
                refresh();
                return;
            } else if (requestCode == 781) {
                // On RESULT_OK a pending rename takes precedence over a pending delete, and with
                // neither the album refreshes; any other result clears both pending operations.
                if (resultCode == Activity.RESULT_OK) {
                    if (RenameAsyncTask.hasPendingImage()) {
                        RenameAsyncTask.renamePendingImage(this, m_bravazo);
                        return;
                    } else if (DeleteAsyncTask.hasPendingImage()) {
                        DeleteAsyncTask.deletePendingImage(this, m_bravazo);
                        return;
                    } else {
                        refresh();
                        return;
                    }
                }
                RenameAsyncTask.clearPendingImage();
                DeleteAsyncTask.clearPendingImage();
                return;
            } else {
                if (getGridView() != null) {
                    getGridView().invalidateViews();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows a refreshing dialog and starts a load with the first flag true, as onResume does for
     * local albums.
     */
    @Override
    public void refresh() {
        m_progressDialog = MyProgressDialog.show(this, getResources().getString(R.string.menu_refresh), getResources().getString(R.string.message_refreshing), true, false);
        new GetImagesAsyncTask(this, true, false).execute();
    }

    /**
     * One scan at a time: an older connection is dropped, and the new one scans the file once
     * connected and disconnects when the scan completes.
     */
    @Override
    public void scan(final String filename) {
        if (m_scanner != null) {
            m_scanner.disconnect();
        }
        m_scanner = new MediaScannerConnection(this, new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {
                if (m_scanner != null) {
                    try {
                        m_scanner.scanFile(filename, null);
                    } catch (Throwable t) {
                        Bravazo.log("", t);
                    }
                }
            }

            @Override
            public void onScanCompleted(String s, Uri uri) {
                if (m_scanner != null) {
                    m_scanner.disconnect();
                    m_scanner = null;
                }
            }
        });
        m_scanner.connect();
    }

    public boolean isSelectAll() {
        return m_selectAll;
    }

    /**
     * Marks every current position with the given value and redraws; handleOptionSelected flips
     * the select-all label.
     */
    public void selectAll(boolean select) {
        GridView grid = (GridView) findViewById(R.id.grid);
        if (grid != null) {
            BaseAdapter adapter = ((BaseAdapter) grid.getAdapter());
            if (adapter != null) {
                int l = adapter.getCount();
                for (int i = 0; i < l; i++) {
                    m_selectMap.put(i, select);
                }
                ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
                SDKHelper.invalidateActionMode(m_actionMode);
            }
        }
    }

    public boolean isMultiselect() {
        return m_multipleSelect;
    }

    public boolean isSelected(int position) {
        Boolean selected = m_selectMap.get(position);
        if (selected == null) {
            return false;
        }
        return selected;
    }

    public void setSelected(int position, boolean select) {
        m_selectMap.put(position, select);
    }

    public void delayHeaderUpdate() {
        final View header = findViewById(R.id.header);
        final ViewTreeObserver observer = header.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    findViewById(R.id.header).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    recalculateHeaderSizes();
                }
            });
        }
    }

    /**
     * Entering and leaving multiselect both start from an empty map. Upload, header and
     * swipe-to-refresh are turned off while selecting and restored afterwards, and header sizes
     * are recomputed after the next layout.
     */
    public void enableMultiselect() {
        m_selectMap = new TreeMap<Integer, Boolean>();
        m_multipleSelect = true;
        ((BaseAdapter) ((GridView) findViewById(R.id.grid)).getAdapter()).notifyDataSetChanged();
        findViewById(R.id.uploadbutton).setVisibility(View.GONE);
        findViewById(R.id.header).setVisibility(View.GONE);
        mSwipeLayout.setEnabled(false);
        delayHeaderUpdate();
    }

    public void disableMultiselect() {
        m_selectMap = new TreeMap<Integer, Boolean>();
        m_multipleSelect = false;
        ((BaseAdapter) ((GridView) findViewById(R.id.grid)).getAdapter()).notifyDataSetChanged();
        findViewById(R.id.uploadbutton).setVisibility(View.VISIBLE);
        findViewById(R.id.header).setVisibility(View.VISIBLE);
        mSwipeLayout.setEnabled(true);
        delayHeaderUpdate();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        if (PhotoUtils.isNetworkOrLocalActive(this) || Constants.ALLOW_UPLOADS == false || SDKHelper.isTV(this) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || m_snapAlbum.get("shared") != null || m_snapAlbum.get("shortcut") != null || m_snapAlbum.isRootPhotos() || prefs.getBoolean("readonly", false)) {
            findViewById(R.id.uploadbutton).setVisibility(View.GONE);
        }
    }

    /**
     * Iterates the sorted map, so images come back in ascending position order; entries set to
     * false are skipped.
     */
    public List<SnapImage> getSelection() {
        BaseAdapter adapter = ((BaseAdapter) ((GridView) findViewById(R.id.grid)).getAdapter());
        List<SnapImage> list = new ArrayList<SnapImage>();
        Set<Integer> keys = m_selectMap.keySet();
        for (int position : keys) {
            if (isSelected(position)) {
                list.add((SnapImage) adapter.getItem(position));
            }
        }
        return list;
    }

    public void moveMultiple() {
        ImageContextMenu.move(this, m_bravazo, m_snapAlbum, getSelection());
    }

    public void copyMultiple() {
        ImageContextMenu.copy(this, m_bravazo, m_snapAlbum, getSelection());
    }

    public void deleteMultiple() {
        ImageContextMenu.deleteMultiple(this, m_bravazo, getSelection());
    }

    public void shareMultiple() {
        m_progressDialog = ImageContextMenu.sendImages(this, m_bravazo, m_snapAlbum, getSelection());
    }

    public void downloadMultiple() {
        m_progressDialog = ImageContextMenu.saveImages(this, m_bravazo, m_snapAlbum, getSelection());
    }

    public void recalculateHeaderSizes() {

    }

    boolean m_isList = false;

    public boolean isList() {
        return m_isList;
    }

    private static boolean calculateIsList(List<SnapImage> images) {
        return false;
    }

    public void setIsList(boolean list) {
        m_isList = list;
    }

    /**
     * Name (4), type (5) and mode 12 invert the arrow: unreversed they show an up arrow where the
     * other modes show down.
     */
    public boolean reverseIndicator(int mode) {
        return mode == 4 || mode == 5 || mode == 12;
    }

    /**
     * True as soon as one image has a longitude; a null or empty list gives false.
     */
    public static boolean hasGeo(List<SnapImage> list) {
        if (list != null) {
            for (SnapImage image : list) {
                Double longitude = (Double) image.get("longitude");
                if (longitude != null) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void castStarted() {
        castLogo();
    }

    /**
     * Custom sort dialog stored under the album id plus ".sort" and ".sort.reverse", separate from
     * the tab keys used by sortSelected. OK saves the spinner's mode and the direction, reset
     * writes mode 0 unreversed, and both clear the list cache and reload.
     */
    public void showSort() {
        if (m_snapAlbum == null) {
            return;
        }
        final String albumId = (String) m_snapAlbum.get("id");
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.customsort)
                .customView(R.layout.sort, true)
                .positiveText(R.string.dialog_ok)
                .positiveFocus(true)
                .neutralText(R.string.menu_reset)
                .negativeText(R.string.dialog_cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        View layout = dialog.getCustomView();
                        SortValue sv = (SortValue) ((Spinner) layout.findViewById(R.id.sort_types)).getSelectedItem();
                        RadioButton ascending = (RadioButton) layout.findViewById(R.id.ascending);
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putInt(albumId + ".sort", sv.mType);
                        edit.putBoolean(albumId + ".sort.reverse", !ascending.isChecked());
                        edit.apply();
                        dialog.dismiss();
                        m_bravazo.clearImageListCache();
                        new GetImagesAsyncTask(ThumbnailActivity.this, false, true).execute();
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        m_bravazo.clearImageListCache();
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putInt(albumId + ".sort", 0);
                        edit.putBoolean(albumId + ".sort.reverse", false);
                        edit.apply();
                        dialog.dismiss();
                        new GetImagesAsyncTask(ThumbnailActivity.this, false, true).execute();
                    }
                })
                .build();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
        View layout = dialog.getCustomView();
        final RadioGroup rg = (RadioGroup) layout.findViewById(R.id.radio_layout);
        Spinner spinnerType = (Spinner) layout.findViewById(R.id.sort_types);
        final List<SortValue> sortValues = new ArrayList<ThumbnailActivity.SortValue>();
        sortValues.add(new SortValue(0, getString(R.string.default_sort), true));
        sortValues.add(new SortValue(2, getString(R.string.date_updated), false));
        sortValues.add(new SortValue(4, getString(R.string.filename), true));
        sortValues.add(new SortValue(3, getString(R.string.size), false));
        sortValues.add(new SortValue(5, getString(R.string.type), true));
        ArrayAdapter<SortValue> sortValuesAdapter = new ArrayAdapter<SortValue>(this, R.layout.textview, sortValues);
        spinnerType.setAdapter(sortValuesAdapter);
        sortValuesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        int sort = prefs.getInt(albumId + ".sort", 0);
        boolean reverse = prefs.getBoolean(albumId + ".sort.reverse", false);
        SortValue current = null;
        int i = 0;
        // When the stored mode has no entry, i ends equal to the list size and no spinner
        // selection is set.
        for (SortValue sv : sortValues) {
            if (sv.mType == sort) {
                current = sv;
                break;
            }
            i++;
        }
        if (i < sortValues.size()) {
            spinnerType.setSelection(i);
        }
        final RadioButton ascending = (RadioButton) layout.findViewById(R.id.ascending);
        final RadioButton descending = (RadioButton) layout.findViewById(R.id.descending);
        // The stored entry's default direction is overwritten with the stored direction, so the
        // radios match it when the spinner reports that entry.
        if (reverse) {
            descending.setChecked(true);
            if (current != null) {
                current.mDefaultAscending = false;
            }
        } else {
            ascending.setChecked(true);
            if (current != null) {
                current.mDefaultAscending = true;
            }
        }
        spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0 is the default sort, which has no direction, so the radios are hidden
                // for it.
                if (position == 0) {
                    rg.setVisibility(View.GONE);
                } else {
                    rg.setVisibility(View.VISIBLE);
                    if (sortValues.get(position).mDefaultAscending) {
                        ascending.setChecked(true);
                    } else {
                        descending.setChecked(true);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                rg.setVisibility(View.GONE);
            }
        });


        dialog.show();
    }

    /**
     * Chooses how to play a video. While casting it goes to the cast receiver. When
     * VideoUtils.isVLC accepts the name it opens in that external package, otherwise VideoActivity
     * plays it; DLNA items are checked by the extension for their MIME type rather than their
     * name.
     */
    public static void playVideo(CastActivity context, String filename, SnapAlbum album, SnapImage image) {
        context.stopProgress();
        if (CastActivity.isCasting()) {
            context.castVideo(null, GalleryListAdapter.getExternalVideoURL(context, cleanURL(filename), true), album, image, 0L);
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String videoFileName = (String) image.get("name");
        if (PhotoUtils.isDLNA(image.m_data)) {
            String dlnaMime = (String) image.m_data.get(PhotoUtils.getPROP_MIMETYPE());
            if (dlnaMime != null)
                videoFileName = PhotoUtils.extForMimeType(dlnaMime);
        }
        if (VideoUtils.isVLC(context, videoFileName)) {
            try {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                if (PhotoUtils.isLocal(image.m_data)) {
                    if (CastActivity.mSimpleWebServer == null)
                        CastActivity.startWebServer(context);
                    intent.setDataAndType(Uri.parse(context.getVideoURL(image, filename)), "video/*");
                } else if (!filename.startsWith("http") && !filename.startsWith("file://")) {
                    intent.setDataAndType(SnapFileProvider.getUriForFile(context, "com.bravazo.gfolio.fileprovider", new File(filename)), "video/*");
                } else if (filename.startsWith("file://")) {
                    Uri uri = SnapFileProvider.getUriForFile(context, "com.bravazo.gfolio.fileprovider", new File(filename.replace("file://", "")));
                    Bravazo.log("Dana - using content resolver... " + uri.toString());

                    intent.setDataAndType(uri, "video/*");
                } else {
                    intent.setDataAndType(Uri.parse(filename), "video/*");
                }
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                Bravazo.log("Dana - launching vlc on " + intent.getData());
                // From Tiramisu on only the package is set and the system picks its activity;
                // older versions name the player activity directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.setPackage("org.videolan.vlc");
                } else {
                    intent.setComponent(new ComponentName("org.videolan.vlc", "org.videolan.vlc.gui.video.VideoPlayerActivity"));
                }
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                String package_url = "market://details?id=org.videolan.vlc";
                if (Constants.AMAZON_STORE || Constants.AMAZON_DEVICE)
                    package_url = "amzn://apps/android?p=org.videolan.vlc&ie=UTF8&camp=1789&creative=9325&creativeASIN=B00U65KQMQ&linkCode=as2&tag=YOUR_ASSOCIATE_TAG&linkId=YOUR_LINK_ID";
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("promptedVLC", true);
                edit.apply();

                final String finalPackage_url = package_url;
                MaterialDialog dialog = new MaterialDialog.Builder(context)
                        .title(com.bravazo.gfolio.R.string.app_name)
                        .content(com.bravazo.gfolio.R.string.vlc_required)
                        .positiveText(com.bravazo.gfolio.R.string.vlc_get)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                try {
                                    Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalPackage_url));
                                    storeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(storeIntent);
                                } catch (Throwable t) {
                                    Bravazo.log("", t);
                                }
                            }
                        }).negativeText(com.bravazo.gfolio.R.string.dialog_no)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                            }
                        }).build();
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                dialog.show();
            }
        } else {
            // Internal player input: network items pass the fixed marker "network", DLNA items a
            // transcoded URL when they have a URL, local items their URI, and other non-http paths
            // a content URI.
            if (PhotoUtils.isNetwork(image.m_data)) {
                filename = "network";
            } else if (PhotoUtils.isDLNA(image.m_data)) {
                filename = (String) image.get(PhotoUtils.getPROP_URL());
                if (filename != null)
                    filename = DLNALoadMedia.transcodedVideoUrl(context, DLNAItem.fromMap(image.m_data));
            } else if (PhotoUtils.isLocal(image.m_data)) {
                filename = PhotoUtils.uri(image.m_data);
            } else if (!filename.startsWith("http")) {
                filename = SnapFileProvider.getUriForFile(context, "com.bravazo.gfolio.fileprovider", new File(filename)).toString();
            }
            boolean useSurfaceView = prefs.getBoolean("videoSurfaceView", true);
            // On TV the surface-view preference holds for landscape metadata or when acceleration
            // is on: 1920x1080 keeps it, 1080x1920 keeps it only with acceleration, and missing
            // size data turns it off without acceleration. Parse errors leave it unchanged.
            if (useSurfaceView && SDKHelper.isTV(context)) {
                try {
                    String mediaTrackInfo = (String) image.get("videoMediaMetadata");
                    JSONObject obj = new JSONObject();
                    if (mediaTrackInfo != null) {
                        obj = new JSONObject(mediaTrackInfo);
                        if (obj.has("width")) {
                            int width = obj.getInt("width");
                            int height = obj.getInt("height");
                            useSurfaceView = width > height || SDKHelper.accelerateVideos(context);
                        } else {
                            if (SDKHelper.isTV(context) && !SDKHelper.accelerateVideos(context)) {
                                useSurfaceView = false;
                            }
                        }
                    } else {
                        if (SDKHelper.isTV(context) && !SDKHelper.accelerateVideos(context)) {
                            useSurfaceView = false;
                        }
                    }
                    Bravazo.log("Dana - using surface view for video: " + useSurfaceView);
                } catch (Throwable t) {
                    Bravazo.log("", t);
                }
            }
            try {

                VideoActivity.startActivity(context, Bravazo.INSTANCE.getAccount(), filename, false, useSurfaceView, false, image);
            } catch (Throwable t) {
                Bravazo.log("", t);
            }
        }
    }

    /**
     * Queues thumbnails ahead of the visible area in batches. trigger is a third of count, at
     * least 1: with count 30 and last start 40, position 50 does nothing and position 51 starts a
     * batch of up to 30 eligible images from 51. Scrolling back lowers the start so later movement
     * is measured from there. Nothing is queued on Android 7.1 or lower.
     */
    public void prefetch(final AbsListView grid, int position) {
        long count = RemoteConfig.number("prefetch_thumbnails_count");
        count = Prefetcher.getThumbnailPrefetchCount(this, m_snapAlbum, count);
        if (count <= 0) {
            return;
        }
        long trigger = Math.max(1, count / 3);
        if (position == mLastPrefetchStart || position <= mLastPrefetchStart + trigger) {
            if (position < mLastPrefetchStart) {
                mLastPrefetchStart = position;
            }
            return;
        }
        // The start is recorded before the eligibility checks, so an album that cannot prefetch
        // still advances it.
        mLastPrefetchStart = position;
        if (!Prefetcher.shouldPrefetchThumbnails(m_snapAlbum)) {
            return;
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            return;
        }
        final List<SnapImage> images;
        if (grid.getAdapter() instanceof ThumbnailListAdapter) {
            images = ((ThumbnailListAdapter) grid.getAdapter()).getImages();
        } else if (grid.getAdapter() instanceof ListItemAdapter) {
            images = Arrays.asList(((ListItemAdapter) grid.getAdapter()).getImages());
        } else {
            images = null;
        }
        if (images == null || position >= images.size()) {
            return;
        }
        List<SnapImage> prefetchImages = new ArrayList<>();
        for (int i = position; i < images.size() && prefetchImages.size() < count; i++) {
            SnapImage image = images.get(i);
            if (Prefetcher.canPrefetchThumbnail(image)) {
                prefetchImages.add(image);
            }
        }
        if (prefetchImages.isEmpty()) {
            return;
        }
        Prefetcher.enqueueThumbnails(this, m_bravazo, m_snapAlbum, prefetchImages);
    }

    /**
     * The fast scroller is enabled only while a non-TV grid with more than 30 cells, or 20 rows in
     * list mode, is scrolling, and is turned off at the top when swipe-to-refresh is on. While
     * tracking, the header shows the first visible item's sort text; going idle restores the sort
     * title. Every scroll also prefetches from the first position past the visible ones.
     */
    public void enableFastScroll(final AbsListView grid) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        final boolean fastScroll = !SDKHelper.isTV(this);
        grid.setFastScrollEnabled(false);
        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            boolean track = false;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (fastScroll) {
                    int threshold = LocalTabHelper.isList(getBaseContext()) ? 20 : 30;
                    if (scrollState != SCROLL_STATE_IDLE && grid.getCount() > threshold) {
                        track = true;
                    } else {
                        track = false;
                        fillSortHeader();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (fastScroll) {
                    if (track) {
                        if (firstVisibleItem == 0 && prefs.getBoolean("swipeToRefresh", true)) {
                            grid.setFastScrollEnabled(false);
                            fillSortHeader();
                        } else {
                            grid.setFastScrollEnabled(true);
                            Object object = grid.getItemAtPosition(firstVisibleItem);
                            if (object instanceof SnapImage) {
                                String text = ((SnapImage) object).getStringForSort(mCurrentSort);
                                if (text != null)
                                    updateScrollIndexLayout(text);
                            } else {
                                fillSortHeader();
                            }
                        }
                    }
                }
                prefetch(absListView, firstVisibleItem + visibleItemCount);
            }
        });
    }

    /**
     * TV counterpart of the scroll index: shows the sort text of the selected item, or the sort
     * title when nothing is selected or the grid lacks focus.
     */
    public void showFastScrollPosition() {
        GridView grid = getGridView();
        if (grid != null) {
            int position = grid.getSelectedItemPosition();
            if (position < 0 || !grid.hasFocus()) {
                fillSortHeader();
                return;
            }
            Object object = grid.getItemAtPosition(position);
            if (object instanceof SnapImage) {
                String text = ((SnapImage) object).getStringForSort(mCurrentSort);
                if (text != null)
                    updateScrollIndexLayout(text);
            } else {
                fillSortHeader();
            }
        }
    }

    // Latest DLNA album contents waiting to be applied on the UI thread
    private static class PendingDLNAAlbumSnapshot {
        /**
         * Server id, checked again before applying because the active connection may have changed
         * since arrival.
         */
        private final String mConnectionId;
        private final String mAlbumId;
        private final long mGeneration;
        private final List<SnapImage> mImages;

        private PendingDLNAAlbumSnapshot(String connectionId, String albumId, long generation,
                List<SnapImage> images) {
            mConnectionId = connectionId;
            mAlbumId = albumId;
            mGeneration = generation;
            mImages = images;
        }
    }
}
