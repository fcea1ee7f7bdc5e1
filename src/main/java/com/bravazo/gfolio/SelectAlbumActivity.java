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

/**
 * Album list screen for the active tab. The sort field and its direction are stored per tab in the
 * default shared preferences, under keys built by LocalTabHelper.
 */
public class SelectAlbumActivity extends CastActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
	private LocalTabHelper mLocalTabHelper;
	private SwipeRefreshLayout mSwipeLayout;
	private Account m_account = null;
	private Bravazo m_bravazo = null;
	private MaterialDialog m_progressDialog = null;
	private int m_position = 0;
	private boolean m_categories = false;
	private boolean m_albumLaunch = false;
	private SnapImage[] m_albums = null;
	private boolean m_nagged = false;
	private EditText m_searchField = null;
	private SnapAlbum m_contactAlbum = null;
	private String m_startingFolder = null;
    int mCurrentSort = -1;
	private View.OnClickListener mAccountsListener = null;
    int m_columnWidth = -1;
	public boolean foundNothing = false;
	public String foundPhotos = null;
	public String foundPictures = null;
	private Object mProgressLock = new Object();
	Timer mProgressTimer = new Timer();
	long mLastResume = 0L;
	boolean mAdding = false;

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();
	}

	/**
	 * Sets the app-wide night mode from the stored theme. It must run before views are inflated to
	 * take effect without a recreate.
	 */
	public static void assignTheme(Activity activity) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
		String theme = preferences.getString("theme", "0");
		// Users past the intro dialog who have not been migrated yet get the dark theme
		if (preferences.getBoolean("introDialog", true) == false && preferences.getBoolean("migrated2021", false) == false)
			theme = "20";
		// Theme "0" follows the system and "10" forces light. Any other value, including the
		// forced "20", gives dark.
		if (theme.equals("0"))
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
		else if (theme.equals("10"))
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
		else
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

    /**
     * Choosing the field that is already active flips its direction. Choosing a different field
     * always starts it unreversed. For example, tapping Name twice in a row goes ascending, then
     * reversed.
     */
    public void sortSelected(BottomSheetDialog dialog, BottomSheetItem view, int sortField) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		int sortCurrent = preferences.getInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.activeTab(this)), SnapAlbum.defaultSort(this));
        boolean change = sortCurrent == sortField;
        boolean reverse = false;
        if (change)
            reverse = !preferences.getBoolean(LocalTabHelper.reverseSortAlbumsVariable(this, LocalTabHelper.activeTab(this)), false);

        SharedPreferences.Editor ed = preferences.edit();
		ed.putInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.activeTab(this)), sortField);
		ed.putBoolean(LocalTabHelper.reverseSortAlbumsVariable(this, LocalTabHelper.activeTab(this)), reverse);
        // apply() updates the in-memory preferences at once, so fillSortHeader below already reads
        // the new field and direction.
        ed.apply();
		fillSortHeader();
		// The list is reloaded for the current tab so the new order shows up.
		new GetAlbumsAsyncTask(this, false, LocalTabHelper.activeTab(this)).execute();
    }

    /**
     * Only the item matching the stored field gets an arrow. Resource 0 clears the icon on the
     * others, so only one item is marked at a time.
     */
    public void applySortIndicator(BottomSheetItem sortItem, int sortType) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		int sortField = preferences.getInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.activeTab(this)), SnapAlbum.defaultSort(this));
        if (sortField == sortType) {
            boolean reverse = preferences.getBoolean(LocalTabHelper.reverseSortAlbumsVariable(this, LocalTabHelper.activeTab(this)), false);
            // The arrow pair is swapped when reverseIndicator is true for this field. This keeps
            // the header and the sheet showing the same arrow.
            if (reverse)
                sortItem.setImageResource(reverseIndicator(sortType) ? R.drawable.ic_arrowdown : R.drawable.ic_arrowup);
            else
                sortItem.setImageResource(reverseIndicator(sortType) ? R.drawable.ic_arrowup : R.drawable.ic_arrowdown);
        } else {
            sortItem.setImageResource(0);
        }
    }
	public void fillSortHeader() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		int sortField = preferences.getInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.activeTab(this)), SnapAlbum.defaultSort(this));
		ImageView sortButton = findViewById(R.id.sort_direction);
		TextView sortText = findViewById(R.id.sort_title);
        sortText.setTypeface(null, Typeface.NORMAL);
		// Sort codes are 0 for name, 6 for date created and 12 for default. Any other code,
		// including 2, is labelled date updated.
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
        // This keeps the last field shown in the header so other code can compare against it.
        mCurrentSort = sortField;
        boolean reverse = preferences.getBoolean(LocalTabHelper.reverseSortAlbumsVariable(this, LocalTabHelper.activeTab(this)), false);
        if (reverse)
            sortButton.setImageResource(reverseIndicator(sortField) ? R.drawable.ic_arrowdown : R.drawable.ic_arrowup);
        else
            sortButton.setImageResource(reverseIndicator(sortField) ? R.drawable.ic_arrowup : R.drawable.ic_arrowdown);
    }

	public void initHeader() {
        findViewById(R.id.sort_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent("sort_button");
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				// The sheet is built fresh on each tap, so the indicators always reflect the
				// current preferences.
				final BottomSheetDialog dialog = new BottomSheetDialog(SelectAlbumActivity.this, R.style.BottomSheetDialog);
				final View bottomLayout = getLayoutInflater().inflate(R.layout.account_sort_bottomsheet, null);
				if (SDKHelper.isTV(SelectAlbumActivity.this)) {
					// On TV the sheet is inset by the stored calibrate value plus 2 pixels on
					// every side.
					int padding = preferences.getInt("calibrate", 0) + 2;
					bottomLayout.setPadding(padding, padding, padding, padding);
					// Not every variant of this layout has nested_layout, so it is padded only
					// when present.
					View v = bottomLayout.findViewById(R.id.nested_layout);
					if (v != null)
						bottomLayout.findViewById(R.id.nested_layout).setPadding(SDKHelper.scaleToDPI(SelectAlbumActivity.this, 8), 0, SDKHelper.scaleToDPI(SelectAlbumActivity.this, 8), 0);
				}
				bottomLayout.findViewById(R.id.bottom_sheet_header).setVisibility(View.VISIBLE);
				((TextView) bottomLayout.findViewById(R.id.bottom_sheet_header_title)).setText(R.string.menu_sort);
				((ImageView) bottomLayout.findViewById(R.id.bottom_sheet_header_icon)).setImageResource(R.drawable.ic_sort);
				bottomLayout.findViewById(R.id.sort_default).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						sortSelected(dialog, (BottomSheetItem)view, 12);
						dialog.dismiss();
					}
				});
				// The default order (12) is offered only on the DLNA tab.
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
				// Date created is hidden for local and DLNA albums. On the DLNA tab that leaves
				// only default and name.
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
				((BottomSheetBehavior)dialog.getBehavior()).setState(BottomSheetBehavior.STATE_EXPANDED);
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialogInterface) {
						// Focus goes to the name item once the sheet is shown, so remote or
						// keyboard navigation starts inside the sheet.
						View bottomsheetInternal = (View)bottomLayout.findViewById(R.id.sort_name);
						bottomsheetInternal.requestFocus();
					}
				});

				dialog.show();
            }
        });

        ImageButton layoutButton = (ImageButton) findViewById(R.id.layout_button);
		layoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Analytics.logEvent("layout_button");
				PreferenceManager.getDefaultSharedPreferences(getBaseContext());

				// The old value is read before the toggle is saved. configView then lays out the
				// list using the new setting.
				boolean isList = LocalTabHelper.isList(getBaseContext());
				LocalTabHelper.setList(getBaseContext(), !isList);

				configView();
				if (isList)
					layoutButton.setImageResource(R.drawable.ic_thumbnails);
				else
					layoutButton.setImageResource(R.drawable.ic_lists);
			}
		});


		PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if (LocalTabHelper.isList(getBaseContext()))
			layoutButton.setImageResource(R.drawable.ic_thumbnails);
		else
			layoutButton.setImageResource(R.drawable.ic_lists);

		// The header is filled here so it matches the stored sort before any sort is chosen.
		fillSortHeader();
	}

 }
