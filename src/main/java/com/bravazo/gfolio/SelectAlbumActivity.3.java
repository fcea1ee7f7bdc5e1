package com.bravazo.gfolio;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bravazo.gfolio.adapters.AlbumListAdapter;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.SnapAlbumOperations;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.gfolio.storage.AccountFile;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.CrashlyticUtils;
import com.bravazo.sharedlibrary.DLNAConnection;
import com.bravazo.sharedlibrary.DLNADiscoverConnections;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.LoadLocalAlbums;
import com.bravazo.sharedlibrary.LoadSMBPhotos;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SMBConnection;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.WizardActivity;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SelectAlbumActivity extends CastActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
    // post onCreate
    public void postCreate(Bundle savedInstanceState) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        Intent intent = getIntent();
        // The login wizard opens both when no account is loaded and when the stored
        // "invalid_grant" flag is set, so a revoked grant forces a new sign-in even with an
        // account present.
        if (m_account == null || prefs.getBoolean("invalid_grant", false)) {
            // On a revoked grant, the googleAuth and istv session flags are cleared before the
            // wizard starts, so the new sign-in begins without them.
            if (prefs.getBoolean("invalid_grant", false)) {
                SDKHelper.setSessionBoolean(this, "googleAuth", false);
                SDKHelper.setSessionBoolean(this, "istv", false);
            }
            // This counts every time the wizard is launched; the first launch stores 1, since the
            // default is 0.
            int attempts = prefs.getInt("loginAttempts", 0) + 1;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("loginAttempts", attempts);
            SDKHelper.commit(editor);
            // "introDialog" defaults to true, so login_prompt is logged unless that preference has
            // been set to false.
            if (prefs.getBoolean("introDialog", true))
                Analytics.logEvent("login_prompt");
            WizardActivity.Handler handler = new WizardActivity.Handler() {
                public void onBack() {
                    finish();
                }
                public void connect(WizardActivity.METHOD m) {
                    Analytics.logEvent("login_start");
                    // In NFOLIO builds only LOCAL and SMB are handled here, and any other method
                    // does nothing. Both select their tab before the restart.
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
                            startNewAccount(false, true, false);
                        }
                        else if (m == WizardActivity.METHOD.GOOGLE) {
                            Analytics.logEvent("login_start_computer");
                            startNewAccount(false, true, true);
                        }
                        else
                            startNewAccount();
                }
                public int connectBackground() {
                    if (SharedConstants.isJapanese())
                        return 2131231386;
                    return 2131230919;
                }
                // Precedence is NFOLIO text, then the relogin text when "invalid_grant" is set,
                // then TV text, then phone text.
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
                // NFOLIO returns false without a dialog. Otherwise this returns true after showing
                // the dialog, and doConnect runs only from its OK button.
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
            // The DLNA callback adds the connection and makes it active before it selects the DLNA
            // tab and restarts.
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
            // The handler is stored in a static field before WizardActivity is started, so the
            // wizard can reach it through sHandler.
            WizardActivity.sHandler = handler;
            Intent connectintent = new Intent(this, WizardActivity.class);
            connectintent.putExtra(WizardActivity.CONNECT, true);
            startActivity(connectintent);
        }
        else {
            // The "forceRefresh" extra reloads the active tab with refresh set to true; otherwise
            // the default load runs.
            if (intent != null && intent.getBooleanExtra("forceRefresh", false))
                populateList(true, LocalTabHelper.activeTab(this));
            else
                populateList();
        }
        // This runs whether or not the wizard was just launched. On TV it runs on every
        // postCreate; elsewhere it runs only when there is no saved state, so recreating the
        // activity does not restart the slideshow.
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
     * This does nothing outside NFOLIO builds.
     */
    public void addAccountAndRestart() {
        if (!Constants.NFOLIO)
            return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The Crashlytics user id is generated once, persisted, and reused on later calls.
        String id = prefs.getString("crashlyticsUserId", null);
        if (id == null) {
            id = CrashlyticUtils.generateID(Constants.LOG_TAG);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("crashlyticsUserId", id);
            SDKHelper.commit(editor);
        }
        final String newid = id;
        // Google Play registration runs off the UI thread, and any failure there is only logged.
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
        Account account = m_account;
        // The local account is not copied back into m_account, so the restart below is what makes
        // a new instance see the written file.
        if (account == null) {
            // write a placeholder account
            List<Account> accounts = new ArrayList<Account>();
            try {
                // The file is written in MODE_PRIVATE with a one-entry list, replacing whatever it
                // held before.
                FileOutputStream out = SDKHelper.openFileOutput(this, AccountFile.FILENAME, Context.MODE_PRIVATE);
                account = new Account(Constants.LOG_TAG, Constants.LOG_TAG);
                accounts.add(account);
                AccountFile.write(prefs, out, accounts);
            }
            catch (Throwable t2) {
                // A failed write is only logged, and the restart still happens.
                Bravazo.log("Error saving account info to '" + AccountFile.FILENAME + "'", t2);
            }
        }
        // CLEAR_TOP plus finish() leaves a single fresh instance of this activity.
        Intent intent = new Intent(this, SelectAlbumActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
    private LocalTabHelper mLocalTabHelper;
    public void supportLocalPhotos() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean supportLocal = prefs.getBoolean("enable_local_photos", false);
        // The tab UI is built only on the transition to enabled and removed only on the transition
        // to disabled. Repeated calls with the same setting change nothing.
        if (supportLocal && mLocalTabHelper == null) {
            setTitle("");
            View v = getLayoutInflater().inflate(2131558432, null);
            if (LocalTabHelper.isTopTabLayout(this)) {
                findViewById(R.id.header_account).setVisibility(View.VISIBLE);
                ((FrameLayout)findViewById(R.id.header_account)).addView(v);

                // In the top-tab layout this empty frame is added to the toolbar, filling it
                // except for a 128dp scaled end margin.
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
                // The sort button's end margin is the layout button's width, plus that button's
                // own end margin, plus 40dp. getWidth() is 0 before the first layout pass, and
                // then only the two margins count.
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

            // Every tab callback follows the same order: tag the Crashlytics "tab" key, set the
            // label and icon, call configView, reset m_startingFolder, empty the adapter, reload,
            // scroll to top, and refill the sort header.
            mLocalTabHelper = new LocalTabHelper(this, new LocalTabHelper.Callback() {
                public void showLocal() {
                    FirebaseCrashlytics.getInstance().setCustomKey("tab", "local");
                    if (SharedConstants.isTV(SelectAlbumActivity.this))
                        locationView.setText(com.bravazo.sharedlibrary.R.string.tab_this_device_long);
                    else
                        locationView.setText(2131953387);
                    // A non-null active storage volume replaces the default label with that
                    // volume's own label.
                    String storageVolume = LoadLocalAlbums.activeStorage(SelectAlbumActivity.this);
                    if (storageVolume != null)
                        locationView.setText(LoadLocalAlbums.labelForStorageVolume(SelectAlbumActivity.this, storageVolume));
                    icon.setImageResource(2131231010);
                    locationView.requestLayout();
                    configView();
                    m_startingFolder = LocalTabHelper.getLocalStartingLocation(SelectAlbumActivity.this, LocalTabHelper.TYPE_LOCAL, "root");
                    // The list is emptied before populateList so the previous tab's albums are not
                    // shown while the new tab loads.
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
                    locationView.setText(2131953384);
                    SMBConnection conn = LoadSMBPhotos.activeConnection(SelectAlbumActivity.this);
                    if (conn != null)
                        locationView.setText(conn.getShare());
                    icon.setImageResource(2131231084);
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
                    locationView.setText(2131953379);
                    DLNAConnection conn = DLNADiscoverConnections.activeConnection(SelectAlbumActivity.this);
                    if (conn != null)
                        locationView.setText(conn.getTitle());
                    icon.setImageResource(2131231084);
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
                    // The label falls back from currentUser to currentUserName, then to the IAP
                    // registered email, then to baseUser, and finally to the default account
                    // string.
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
                    // The service tab starts from "/" by default, while the local, network and
                    // DLNA tabs default to "root".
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
            // Turning the setting off also forgets the saved local_tab. Nulling the helper lets a
            // later enable rebuild the tab UI from scratch.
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
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // With no session values, the location is "root" and the label is "/", and both of those
        // keep the button hidden below.
        String startingLocation = SDKHelper.getSessionString(this, "startingLocation", "root");
        String startingLocationLabel = SDKHelper.getSessionString(this, "startingLocationLabel", "/");
        // The album is captured when this method runs, so a click uploads to that folder even if
        // the session location changes later.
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
                if (currentUser == null)
                    currentUser = "";
                // The keys are suffixed with the current user, or with nothing when there is none,
                // in which case the key is plain "UploadGallery".
                editor.putString("UploadGallery" + currentUser, (String) album.get("id"));
                editor.putString("UploadGalleryTitle" + currentUser, (String) album.get("title"));
                editor.apply();
                Intent upload = new Intent(SelectAlbumActivity.this, UploaderActivity.class);
                upload.putExtra("pickPhotos", true);
                // Result request code 202 identifies this upload pick.
                startActivityForResult(upload, 202);
            }
        });
        // The button is visible only when no network or local source is active, the location is
        // neither "/" nor "root", the device is not a TV, the album is not an "other" album, and
        // "readonly" is false.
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
    private Account m_account = null;
    private SnapAlbum m_contactAlbum = null;
    private String m_startingFolder = null;
    private View.OnClickListener mAccountsListener = null;
}
