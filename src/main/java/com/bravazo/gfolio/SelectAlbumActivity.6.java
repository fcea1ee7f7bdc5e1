package com.bravazo.gfolio;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.adapters.AlbumListAdapter;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.SnapAlbumOperations;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.gfolio.storage.AccountFile;
import com.bravazo.gfolio.tasks.GetAlbumsAsyncTask;
import com.bravazo.gfolio.tasks.PlayVideoTask;
import com.bravazo.gfolio.tasks.PreloadVideoTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.LoadSMBPhotos;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.Logger;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RefreshUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.ReviewUtils;
import com.bravazo.sharedlibrary.SMBFile;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.VideoUtils;
import com.bravazo.sharedlibrary.WizardActivity;
import com.bravazo.sharedlibrary.tasks.SMBThumbBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.ThumbBaseAsyncTask;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Handles the album list screen. m_startingFolder holds the starting location the list was last
 * populated for, so a changed location is noticed on return from a child screen.
 */
public class SelectAlbumActivity extends CastActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

	private LocalTabHelper mLocalTabHelper;
	private SwipeRefreshLayout mSwipeLayout;
	private Account m_account = null;
	private Bravazo m_bravazo = null;
	
	private MaterialDialog m_progressDialog = null;

	private boolean m_categories = false;
	private EditText m_searchField = null;
	private String m_startingFolder = null;
	long mLastResume = 0;
	boolean mAdding = false;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
        if (m_searchField != null)
            return m_searchField.getText().toString();
        return super.onRetainCustomNonConfigurationInstance();
   	}
	
	@Override
	protected void onPause() {
		Bravazo.log("SelectAlbumActivity::onPause " + m_categories + " " + m_progressDialog);
		// Progress is stopped on every pause, including the dialog shown before video playback in
		// launchAlbum.
		stopProgress();
		super.onPause();
		
	}
	

	@Override
	protected void onResume() {
		if (getApplication() instanceof com.bravazo.gfolio.Application) {
			((com.bravazo.gfolio.Application)getApplication()).refreshLocale();
		}

		// Set before the early return so onBackPressed can measure time since the last resume even
		// before the layout exists.
		mLastResume = System.currentTimeMillis();
		// A null swipe layout means the screen is not set up yet, so only the superclass resume
		// runs.
		if (mSwipeLayout == null) {
			super.onResume();
			return;
		}
		
		// Clears static video state left by a previous playback, since the list is in front again.
		PlayVideoTask.mActiveTask = null;
		VideoActivity.mShowingVideo = false;
		VideoActivity.sGalleryActivity = null;
	    checkTrial();
	    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
	    mSwipeLayout.setEnabled(preferences.getBoolean("swipeToRefresh", true));
		View view = findViewById(R.id.mainLayout);
		if (view != null) {
		    // The calibration inset goes on every side, and TV adds a scaled 8 on top. With
		    // calibrate 12, left, right and bottom get 12 and the top gets 12 plus the scaled
		    // value.
		    int calibrate = preferences.getInt("calibrate", 0);
		    int vertical = calibrate;
		    if (SDKHelper.isTV(this))
		    	vertical += SDKHelper.scaleToDPI(this, 8);
		    view.setPadding(calibrate, vertical, calibrate, calibrate);
		}
		super.onResume();
		// A stored invalid_grant restarts setup, except on the local photos tab.
		if (preferences.getBoolean("invalid_grant", false) == true && LocalTabHelper.isLocalPhotos(this) == false) {
			postCreate(null);
		}
		else {
			if (getListAdapter() instanceof AlbumListAdapter) {
				SnapImage[] albums = ((AlbumListAdapter)getListAdapter()).getAlbums();
				if (albums != null) {
					// The refresh is marked as running before the task starts. Local tabs always
					// refresh in the background; remote tabs only when connected and RefreshUtils
					// allows it for the current album count.
					String key = LocalTabHelper.refreshVariable(this, LocalTabHelper.activeTab(this));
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
		invalidateOptionsMenu();
		supportLocalPhotos();
	}
	
	/**
	 * Selects the first SnapImage whose "id" equals id. Nothing happens if there is no match, and
	 * any error is only logged.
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
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// These steps run for every result, before the request code is checked.
		addUploadButton();

		checkTrial();
		
		if (mLocalTabHelper != null) {
			mLocalTabHelper.enableNetworkTab();
		}
		
    	// This branch and the relaunch below skip the superclass onActivityResult.
    	if (requestCode == 1011) {
			startSlideshow();
    	}
    	else {
	    	// Drops the current account and restarts this screen as the only activity in a new
	    	// task.
	    	if (resultCode == 9999) {
				m_bravazo = null;
				m_account = null;
				final Intent i = new Intent(this, SelectAlbumActivity.class);
		    	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
	    	}
	    	else {	    	
			    	if (SDKHelper.isTV(this) == true && requestCode == 202 && GalleryActivity.sRestoreOnBack != null && RemoteConfig.bool("select_on_back") == true) {
			    		selectItem(GalleryActivity.sRestoreOnBack);
			    	}
			    	// Cleared after every other result so the saved selection is applied at most
			    	// once.
			    	GalleryActivity.sRestoreOnBack = null;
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
						// Returns before the superclass call once the wizard is shown.
						showStartWizard();
						return;
					}
					else if (requestCode == 201) {
						// On success the account is reloaded from the account file and the list
						// refreshed. If login was cancelled and there is still no account, setup
						// starts again.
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
						// Reset whatever the login outcome.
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
							// The flag is cleared before asking, so the prompt is requested only
							// once.
							ReviewUtils.setReviewImmediate(this, false); // don't do it again
							if (ReviewUtils.hasGooglePlayPrompt(this, SDKHelper.isTV(this)))
								ReviewUtils.askGooglePlay(this, false);
						}
						
							SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
							// Service tabs read the starting location from the session and other
							// tabs from local settings. A change repopulates the list and returns
							// early.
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
								// With no refresh requested, the list is reloaded only if an
								// adapter already exists.
								new GetAlbumsAsyncTask(this, false, true, LocalTabHelper.activeTab(this)).execute();
							}
						}
					}
	    			else if (requestCode == 204 && resultCode == Constants.RESULT_CREATED) {
	    				refresh();
	    			}

					super.onActivityResult(requestCode, resultCode, data);
		    	}
    	}
	}

	public static void checkLogging(Context context) {
		// A forced debug build always enables every debug flag.
		if (Constants.FORCE_DEBUG) {
			Constants.DEBUG = true;
			Constants.DEBUG_EMAIL = true;
			SharedConstants.DEBUG = true;
			SharedConstants.DEBUG_EMAIL = true;
			return;
		}
		
		boolean log = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enableDebug", false);
		// Already enabled and still wanted, so the collected log is kept.
		if (Constants.DEBUG && log) {
			return;
		}
		
		if (!log) {
			// Turning logging off starts a new empty log buffer and drops what was collected.
			Logger.logBuilder = new StringBuilder();
		}
		Constants.DEBUG_EMAIL = log;
		Constants.DEBUG = log;
		SharedConstants.DEBUG_EMAIL = log;
		SharedConstants.DEBUG = log;
	}
	
	public void launchAlbum(final View view, final SnapImage item) {

		final SnapImage finalItem = item;
		// The business upgrade prompt is checked before entitlement. A user who is not entitled
		// sees the paywall instead of opening anything.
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
			// An item opens the thumbnail screen if it is a SnapAlbum or reports itself as an
			// album. Otherwise it is converted first.
			if (item instanceof SnapAlbum || item.isAlbum()) {
				Intent intent = new Intent();
				intent.setClass(this, ThumbnailActivity.class);
				intent.putExtra("account", m_bravazo.getAccount());
				intent.putExtra("album", (item instanceof SnapAlbum) ? item : item.toAlbum());
				startActivityFromChild(this, intent, 202, ActivityOptions.makeClipRevealAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle());
			}
			else {
				// A single item opens in a gallery of the root album, keyed to the active tab's
				// starting location.
				SnapAlbum album = SnapAlbumOperations.getRootPhotos(this);
				String id = SDKHelper.getSessionString(this, "startingLocation", "root");
				String title = SDKHelper.getSessionString(this, "startingLocationLabel", "");
				if (LocalTabHelper.isServicePhotos(this) == false) {
					id = LocalTabHelper.getLocalStartingLocation(this, "root");
					title = LocalTabHelper.getLocalStartingLocationTitle(this, "");
					album.put(PhotoUtils.getPROP_LOCAL_TYPE(), LocalTabHelper.activeTab(this));
					if (LocalTabHelper.isNetworkPhotos(this)) {
				    	LoadSMBPhotos.loadIntoAlbumMap(this, album.m_data);
				    	// Network tabs load their SMB data into the album map and clear the path.
				    	album.put(SMBFile.PROP_PATH, null);
					}
				}
				album.put("id", id);
				album.put("title", title);
				if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("videoAutoPlay", false)) {
		    	    GridView gridView = (GridView)findViewById(R.id.grid);
		    	    
		    	    if (item != null && "video".equals(item.get("type"))) {
		    	    	String filename = null;
		    	    	String id2 = (String)item.get("id");
		    	    	if (PhotoUtils.isLocal(item.m_data)) {
		    	    		ThumbnailActivity.playVideo(this, "local", album, item);
		    	    		return;
		    	    	}
		    	    	else {
			    	    	filename = getBravazo().getImageFileURL(this, (String)album.get("id"), item, id2, false);
			    	    	// The extension of the image URL is replaced by the item's name. For
			    	    	// example, ".../abc.jpg" with name "clip.mp4" gives ".../abcclip.mp4".
			    	    	filename = filename.substring(0, filename.lastIndexOf('.')) + item.get("name");
		    	    	}
		    	    	
		    	    	// A file already on disk plays directly unless casting. Otherwise a
		    	    	// progress dialog is shown and PlayVideoTask fetches the video.
		    	    	if (!CastActivity.isCasting() && (new File(filename).exists()) == true) {
		    	    		Bravazo.log("Alex - playing local video: " + filename);
		    	    		ThumbnailActivity.playVideo(this, filename, album, item);
		    	    		return;
		    	    	}
						setProgress(MyProgressDialog.show(this, "Playing", getResources().getString(com.bravazo.sharedlibrary.R.string.playing_video), true, false));
			    	    new PlayVideoTask(this, null, null, id2, album, item).execute();
		    	        return;
		    	    }        	
		         }
		    	if (RemoteConfig.bool("video_preload_on_tap") == true) {
		    		try {
			    		if (((RemoteConfig.bool("video_preload_cellular") == true && SDKHelper.isConnected(this)) || SDKHelper.isWIFI(this)) && item != null && !PhotoUtils.isDLNA(item.m_data) && "video".equals(item.get("type"))) {
			    			String name = (String)item.get("name");
		    	    		// Preloading is skipped for .mpg and .mpeg files, VLC-handled names,
		    	    		// DLNA items and while casting.
		    	    		if (!(name != null && (name.toLowerCase().endsWith(".mpg") || name.toLowerCase().endsWith(".mpeg"))) && !VideoUtils.isVLC(this, name) && !CastActivity.isCasting())
		    	    			new PreloadVideoTask(this, item).execute();
			    		}
		    		}
		    		catch (Throwable t) {
		    			
		    		}
		    	}
				// Errors from preloading are ignored so the gallery still opens.
				Intent intent = new Intent();
				intent.setClass(this, GalleryActivity.class);
				intent.putExtra("account", getBravazo().getAccount());
				intent.putExtra("album", album);
				intent.putExtra("selection", 0);
				intent.putExtra("selectedImage", (String)finalItem.get("id"));
				startActivityFromChild(this, intent, 202, ActivityOptions.makeScaleUpAnimation(view, 0,  0, view.getWidth(), view.getHeight()).toBundle());
			}
		}
		return;
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        try {
        	// If building the cast menu throws, the non-cast menu is inflated instead.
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
	        // 6 is SHOW_AS_ACTION_ALWAYS combined with SHOW_AS_ACTION_WITH_TEXT, so on TV these
	        // items show with their spaced titles.
	        item.setShowAsAction(6);
	
	        item = menu.findItem(R.id.slideshow);
	        item.setTitle(" " + item.getTitle());
	        item.setShowAsAction(6);
	
	        item = menu.findItem(R.id.refresh);
	        item.setTitle(" " + item.getTitle());
	        item.setShowAsAction(6);
	
	        item = menu.findItem(R.id.settings);
	        item.setTitle(" " + item.getTitle());
	        item.setShowAsAction(6);
        }

        return true;
    }
	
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
        
        // Settings appears in this menu only on TV.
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
    
	public void onBackPressed() {
		GridView gridView = (GridView)getListView();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// On TV with scrollToTop on, back first jumps to the top if the selection is at or past
		// index 1 in list mode or 5 in grid mode. It must also come long enough after the last
		// resume.
		int minPosition  = LocalTabHelper.isList(getBaseContext()) ? 1 : 5;
		if (SDKHelper.isTV(this) && preferences.getBoolean("scrollToTop", false) && System.currentTimeMillis() - mLastResume > RemoteConfig.number("last_resume_on_back2") && gridView != null && gridView.getSelectedItemPosition() >= minPosition) {
			gridView.setSelection(0);
			return;
		}
		// An open search bar is closed before back leaves the screen.
		if (findViewById(R.id.search_layout).getVisibility() == View.VISIBLE) {
			onSearch(true);
		}
		else
        	super.onBackPressed();
	}
	private void showKeyboard(final View imm) {
		final InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(imm, 0);
  	}
    
	/**
	 * Requires m_searchField to be set.
	 */
	private void hideKeyboard() {
		final InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(m_searchField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
  	}

	private void onSearch() {
		onSearch(false);
	}
	
}
