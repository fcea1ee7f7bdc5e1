package com.bravazo.gfolio;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.bravazo.gfolio.adapters.AlbumListAdapter;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.tasks.SendLogsAsyncTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.RefreshUtils;

/**
 * Album list screen. All menu paths, hardware keys and the overflow bottom sheet go through
 * handleOptionSelected, so one id always means one action.
 */
public class SelectAlbumActivity extends CastActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback
{
	private Bravazo m_bravazo = null;
	private MaterialDialog m_progressDialog = null;
	private EditText m_searchField = null;
	
	private View.OnClickListener mAccountsListener = null;
	
	/**
	 * Toggles between the search bar and the sort bar. With closeOnly set, it can only close the
	 * search bar and never opens it.
	 */
	private void onSearch(boolean closeOnly)
	{
		Analytics.logTrialAction(this, "search");
		final View searchLayout = findViewById(R.id.search_layout);
		final View sortLayout = findViewById(R.id.sort_layout);
		if (searchLayout.getVisibility() == View.VISIBLE)
		{
			searchLayout.setVisibility(View.GONE);
			// The filter is reset only when an adapter exists. Closing search therefore always
			// brings the full list back.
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
				// Header sizes must be recalculated after the new bar has been laid out. The
				// listener removes itself so it runs once per toggle.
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Without an account, no menu action can work. Any item instead starts account setup and
		// consumes the event.
		if (m_bravazo == null || m_bravazo.getAccount() == null)
		{
			startNewAccount();
			return true;
		}
		
		return handleOptionSelected(item.getItemId());
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{
		int code = event.getKeyCode();
		boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
		
		// The menu key is sent straight to onKeyDown/onKeyUp instead of super.dispatchKeyEvent.
		// Its down event then always opens the overflow sheet.
		if (code == KeyEvent.KEYCODE_MENU)
		{
			if (down)
				return onKeyDown(code, event);
			else
				return onKeyUp(code, event);
		}
		return super.dispatchKeyEvent(event);
	}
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
	 * Returns true for every id it handles and false for any other id, so callers can fall back to
	 * default handling.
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
					// The settings screen and the change-location picker both use request code
					// 202.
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
				BaseAdapter ba = (BaseAdapter)getListView().getAdapter();
				// -1 marks "no adapter yet", as opposed to an empty list with count 0.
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
				// The business-upgrade prompt comes before the entitlement check. For trial users,
				// an offer may be shown instead of the slideshow.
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
					Intent cai = new Intent(this, CreateAlbumActivity.class);
					cai.putExtra("account", m_bravazo.getAccount());
					// Without a stored starting location, the new album goes under "root", titled
					// "/".
					cai.putExtra("basePath", SDKHelper.getSessionString(this, "startingLocation", "root"));
					cai.putExtra("baseTitle", SDKHelper.getSessionString(this, "startingLocationLabel", "/"));
					startActivityForResult(cai, 204);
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
			
			case R.id.hide:
			{
				SharedPreferences.Editor editor = prefs.edit();
				// The default is true on both read and toggle. The first toggle on a fresh install
				// stores false.
				editor.putBoolean("hideAlbums", !prefs.getBoolean("hideAlbums", true));
				SDKHelper.commit(editor);
				populateList(false, LocalTabHelper.activeTab(this));
				return true;
			}

			case R.id.overflow:
			{                  
				Analytics.logEvent("action_overflow");
				final BottomSheetDialog bs = new BottomSheetDialog(this, R.style.BottomSheetDialog);
				final View sv = getLayoutInflater().inflate(R.layout.account_bottomsheet, null);
				
				if (SDKHelper.isTV(this))
				{
					// TV overscan padding is the stored calibration plus 2. For example, a
					// calibration of 10 gives 12 px on every side.
					int pad = prefs.getInt("calibrate", 0) + 2;
					sv.setPadding(pad, pad, pad, pad);
					View v = sv.findViewById(R.id.nested_layout);
					if (v != null)
						v.setPadding(SDKHelper.scaleToDPI(this, 8), 0, SDKHelper.scaleToDPI(this, 8), 0);
				}

				((TextView)sv.findViewById(R.id.bottom_sheet_header_title)).setText(R.string.app_name);
				((TextView)sv.findViewById(R.id.bottom_sheet_header_title)).setTextAppearance(R.style.TitleTextAppearance);
				((ImageView)sv.findViewById(R.id.bottom_sheet_header_icon)).setImageResource(R.drawable.icon);
				sv.findViewById(R.id.action_sendlogs).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
					handleOptionSelected(R.id.sendLogs);
					bs.dismiss();
				}});
				if (!Constants.DEBUG_EMAIL)
					sv.findViewById(R.id.action_sendlogs).setVisibility(View.GONE);
				sv.findViewById(R.id.action_sort).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
					Analytics.logEvent("action_sort");
					View sb = findViewById(R.id.sort_button);
					if (sb != null)
						sb.callOnClick();
					bs.dismiss();
				}});
				sv.findViewById(R.id.action_grid).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
					Analytics.logEvent("layout_button");
					View sb = findViewById(R.id.layout_button);
					if (sb != null)
						sb.callOnClick();
					bs.dismiss();
				}});
				// The switch is checked when not in list mode, that is, in grid mode. Flipping it
				// forwards to the row's click, so the switch and the row do the same thing.
				boolean list = LocalTabHelper.isList(getBaseContext());
				((BottomSheetItem)sv.findViewById(R.id.action_grid)).setSwitchListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						sv.findViewById(R.id.action_grid).callOnClick();
					}}, !list);

				sv.findViewById(R.id.action_new_folder).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
					Analytics.logEvent("action_new_folder");
					handleOptionSelected(R.id.newalbum);
					bs.dismiss();
				}});
				// New folder is offered only on phones and tablets, only in the Photos service,
				// and only when not read-only and not NFOLIO.
				if (Constants.NFOLIO || prefs.getBoolean("readonly", false) || 
					(SDKHelper.isTV(this) || 
							!LocalTabHelper.isServicePhotos(this)))
					sv.findViewById(R.id.action_new_folder).setVisibility(View.GONE);
				
				sv.findViewById(R.id.action_uploads).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
					Analytics.logEvent("action_uploads");
					Analytics.logTrialAction(SelectAlbumActivity.this, "upload");
					handleOptionSelected(R.id.uploads);
					bs.dismiss();
				}});
				// Uploads are hidden on TV, in read-only modes, and outside the Photos service.
				if (SDKHelper.isTV(this) || prefs.getBoolean("read_only", false) || prefs.getBoolean("force_read_only", false) || 
					 !LocalTabHelper.isServicePhotos(this))
					sv.findViewById(R.id.action_uploads).setVisibility(View.GONE);
				
				sv.findViewById(R.id.action_showhidden).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
					Analytics.logEvent("action_showhidden");
					handleOptionSelected(R.id.hide);
					bs.dismiss();
				}});
				// The show-hidden switch is checked when hideAlbums is false. Its changes are
				// forwarded to the row click, which flips the preference.
				boolean show = prefs.getBoolean("hideAlbums", true);
				((BottomSheetItem)sv.findViewById(R.id.action_showhidden)).setSwitchListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						sv.findViewById(R.id.action_showhidden).callOnClick();
					}}, !show);
				sv.findViewById(R.id.action_forceoffline).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
					Analytics.logEvent("action_forceoffline");
					Intent in = new Intent();
					in.setClass(SelectAlbumActivity.this, SyncStatsActivity.class);
					in.putExtra("startSync", true);
					startActivity(in);					
					bs.dismiss();
				}});
				// Forced offline sync is offered only while sync is enabled and never in NFOLIO.
				if (!prefs.getBoolean("synchronize", true) || Constants.NFOLIO)
					sv.findViewById(R.id.action_forceoffline).setVisibility(View.GONE);
				sv.findViewById(R.id.action_addbusiness).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
					Analytics.logEvent("action_addbusiness");
					IAP.show(SelectAlbumActivity.this, true);					
					bs.dismiss();
				}});
				sv.findViewById(R.id.action_addbusiness).setVisibility(View.GONE);
				sv.findViewById(R.id.action_accounts).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
					Analytics.logEvent("action_accounts");
					// The sheet is dismissed before handing off to the accounts listener.
					bs.dismiss();
					mAccountsListener.onClick(v);
				}});
				if (LocalTabHelper.isLocalPhotos(this))
				{
					((BottomSheetItem)sv.findViewById(R.id.action_accounts)).setText(getResources().getString(com.bravazo.sharedlibrary.R.string.local_storage_location));
					((BottomSheetItem)sv.findViewById(R.id.action_accounts)).setImageResource(2131231010);
				}
				else if (LocalTabHelper.isNetworkPhotos(this))
				{
					((BottomSheetItem)sv.findViewById(R.id.action_accounts)).setText(getResources().getString(com.bravazo.sharedlibrary.R.string.network_shares_location));
					((BottomSheetItem)sv.findViewById(R.id.action_accounts)).setImageResource(2131231084);			
				}
				
				sv.findViewById(R.id.action_changelocation).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
					Analytics.logEvent("action_changelocation");
					bs.dismiss();
					Intent in = new Intent();
					in.setClass(SelectAlbumActivity.this, AlbumSelector.class);
					in.putExtra("action", AlbumSelector.ACTION_SET_STARTING_FOLDER);
					startActivityForResult(in, 202);						
				}});
				// The starting-folder picker is hidden when turned off or when local photos are
				// enabled.
				if (prefs.getBoolean("hide_starting_setting", false) || prefs.getBoolean("enable_local_photos", false))
					sv.findViewById(R.id.action_changelocation).setVisibility(View.GONE);
				
				sv.findViewById(R.id.action_settings).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
					handleOptionSelected(R.id.settings);
					bs.dismiss();
				}});
				// Unlike the refresh menu item, this refreshes without asking
				// shouldForegroundRefresh.
				sv.findViewById(R.id.action_refresh).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
					Analytics.logEvent("action_refresh");
					bs.dismiss();
					refresh();
				}});
				sv.findViewById(R.id.action_refresh).setVisibility(View.VISIBLE);
				
				bs.setContentView(sv);
				// The sheet is forced to expanded before it is shown, so every row is visible at
				// once.
				bs.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
				bs.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						// Settings gets focus when the sheet appears, so remote or keyboard
						// navigation has a starting row.
						sv.findViewById(R.id.action_settings).requestFocus();
					}
				});
				bs.show();
		        return true;
			}
		}
		return false;
	}
}
