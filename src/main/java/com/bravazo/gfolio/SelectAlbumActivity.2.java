package com.bravazo.gfolio;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.bravazo.gfolio.adapters.AlbumListAdapter;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.gfolio.tasks.DLNAThumbGetImageAsyncTask;
import com.bravazo.gfolio.tasks.DeleteAccountAsyncTask;
import com.bravazo.gfolio.tasks.GetAlbumImageAsyncTask;
import com.bravazo.gfolio.tasks.GetImageAsyncTask;
import com.bravazo.gfolio.tasks.SMBGetImageAsyncTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.DLNAConnection;
import com.bravazo.sharedlibrary.DLNADiscoverConnections;
import com.bravazo.sharedlibrary.LoadLocalAlbums;
import com.bravazo.sharedlibrary.LoadLocalPhotos;
import com.bravazo.sharedlibrary.LoadSMBPhotos;
import com.bravazo.sharedlibrary.LocalTabHelper;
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

/**
 * This screen lists the albums of the active photo source. Its toolbar opens a bottom sheet for
 * switching accounts, storage, shares or devices.
 */
public class SelectAlbumActivity extends CastActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
  private LocalTabHelper mLocalTabHelper;
  private Account m_account = null;
  private Bravazo m_bravazo = null;
  private boolean m_categories = false;
  private EditText m_searchField = null;
  private SnapAlbum m_contactAlbum = null;
  private String m_startingFolder = null;
  private View.OnClickListener mAccountsListener = null;
  private SwipeRefreshLayout mSwipeLayout = null;
  /**
   * Set once the user starts adding a service account from the accounts sheet.
   */
  boolean mAdding = false;

  @Override
  public void onCreate(Bundle savedState) {
    super.onCreate(savedState);
    Analytics.initMixpanel(SelectAlbumActivity.this);
    checkLogging(this);

    if (!SharedConstants.isTV(this)) {
      /*
       * Finish if launched from the launcher while this task is already running.
       */
      Intent intent = getIntent();
      String action = intent.getAction();
      // This finish runs only when the activity is not the task root and was started as MAIN from
      // a phone or TV launcher. Relaunching from the launcher then returns to the running task
      // instead of stacking a second copy. TV devices skip the check.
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
      // These calls are made only for their side effects and the results are discarded. Catching
      // Throwable means any error, including a class-loading error, never stops onCreate.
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

    m_contactAlbum = (SnapAlbum) getIntent().getSerializableExtra("contactAlbum");
    if (m_contactAlbum != null) {
      String userName = (String) m_contactAlbum.get("username");
      if (userName != null)
        setTitle(userName);
    }

    SDKHelper.setPrivateWindow(this);

    // If the main layout cannot be inflated, the empty layout is shown with a dialog that finishes
    // the activity on dismiss. The return prevents the setup below from looking up views that do
    // not exist.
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
    // A new bottom sheet is built on each tap. Its contents depend on the active source (service
    // account, network share, DLNA device or local storage) read at that moment.
    mAccountsListener = new View.OnClickListener() {
      public void onClick(View view) {
        Analytics.logEvent("action_accounts");
        AccountsActivity.ADDING = false;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        final BottomSheetDialog sheet = new BottomSheetDialog(SelectAlbumActivity.this, R.style.BottomSheetDialog);
        View resourceLayout = getLayoutInflater().inflate(R.layout.account_settings_bottomsheet, null);
        if (SDKHelper.isTV(SelectAlbumActivity.this)) {
          // The padding is in pixels: 2 plus the "calibrate" preference. For example, calibrate 10
          // gives 12 px on every side.
          int padding = 2 + preferences.getInt("calibrate", 0);
          resourceLayout.setPadding(padding, padding, padding, padding);
          View layout = resourceLayout.findViewById(R.id.nested_layout);
          if (layout != null)
            layout.setPadding(SDKHelper.scaleToDPI(SelectAlbumActivity.this, 8), 0, SDKHelper.scaleToDPI(SelectAlbumActivity.this, 8), 0);
        }
        final View sheetView = resourceLayout;
        resourceLayout.findViewById(R.id.bottom_sheet_header).setVisibility(View.VISIBLE);
        ((TextView) resourceLayout.findViewById(R.id.bottom_sheet_header_title)).setText(R.string.settings_account);
        ImageView icon = resourceLayout.findViewById(R.id.bottom_sheet_header_icon);
        icon.setImageResource(R.drawable.ic_person_settings);
        SMBConnection activeNetworkShare = null;
        DLNAConnection activeDLNADevice = null;
        if (preferences.getBoolean("enable_local_photos", false)) {
          if (LocalTabHelper.isServicePhotos(SelectAlbumActivity.this)) {
            String currentUser = preferences.getString("currentUser", null);
            // The header name falls back from "currentUser" to "baseUser", then to the default
            // account string.
            String userName = currentUser != null ? currentUser : preferences.getString("baseUser", getResources().getString(com.bravazo.sharedlibrary.R.string.account_default));
            ((TextView) resourceLayout.findViewById(R.id.bottom_sheet_header_title)).setText(userName);
            icon.setImageResource(R.drawable.ic_person);
          } else if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
            icon.setImageResource(2131231084);
            activeNetworkShare = PhotoUtils.activeNetwork(SelectAlbumActivity.this);
            if (activeNetworkShare == null)
              ((TextView) resourceLayout.findViewById(R.id.bottom_sheet_header_title)).setText(2131953384);
            else
              ((TextView) resourceLayout.findViewById(R.id.bottom_sheet_header_title)).setText(activeNetworkShare.getShare());
          } else if (LocalTabHelper.isDLNAPhotos(SelectAlbumActivity.this)) {
            icon.setImageResource(2131231084);
            activeDLNADevice = DLNADiscoverConnections.activeConnection(SelectAlbumActivity.this);
            if (activeDLNADevice == null)
              ((TextView) resourceLayout.findViewById(R.id.bottom_sheet_header_title)).setText(2131953379);
            else
              ((TextView) resourceLayout.findViewById(R.id.bottom_sheet_header_title)).setText(activeDLNADevice.getTitle());
          } else {
            String storage = LoadLocalAlbums.activeStorage(SelectAlbumActivity.this);
            if (storage == null) {
              if (SharedConstants.isTV(SelectAlbumActivity.this))
                ((TextView) resourceLayout.findViewById(R.id.bottom_sheet_header_title)).setText(com.bravazo.sharedlibrary.R.string.tab_this_device_long);
              else
                ((TextView) resourceLayout.findViewById(R.id.bottom_sheet_header_title)).setText(2131953387);
            } else
              ((TextView) resourceLayout.findViewById(R.id.bottom_sheet_header_title)).setText(LoadLocalAlbums.labelForStorageVolume(SelectAlbumActivity.this, storage));
            icon.setImageResource(2131231010);
          }
        }
        // These final copies let the item listeners capture the connection active when the sheet
        // was built. They do not follow later changes made while the sheet is open.
        final SMBConnection finalActiveNetworkShare = activeNetworkShare;
        final DLNAConnection finalActiveDLNAConnection = activeDLNADevice;
        resourceLayout.findViewById(R.id.action_addaccount).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The offline check comes first. Network and DLNA sources get a different message from
            // service accounts, and nothing else runs when offline.
            if (!SDKHelper.isConnected(SelectAlbumActivity.this)) {
              sheet.dismiss();
              if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this) || LocalTabHelper.isDLNAPhotos(SelectAlbumActivity.this)) {
                Constants.showOKDialog(SelectAlbumActivity.this, 2131952079, 2131952769);
              } else {
                Constants.showOKDialog(SelectAlbumActivity.this, 2131952079, 2131952045);
              }
              return;
            }
            if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
              sheet.dismiss();
              // The static wizard handler switches to the network tab only when the wizard reports
              // an SMB connection.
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
              // With no current user and auto-upload on, the user must confirm the notice before
              // the new account starts. The sheet is dismissed either way, and ADDING is set only
              // on the path that actually starts the account.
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
        // Local storage has no add action, so the row is hidden there. Network and DLNA sources
        // relabel it.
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
                Constants.showOKDialog(SelectAlbumActivity.this, 2131952079, 2131952769);
              else
                Constants.showOKDialog(SelectAlbumActivity.this, 2131952079, 2131952045);
              return;
            }
            if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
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

        final String activeStorage = LoadLocalAlbums.activeStorage(SelectAlbumActivity.this);
        if (LocalTabHelper.isLocalPhotos(SelectAlbumActivity.this)) {
          // The tree toggle is hidden when no storage is active or when the combined "all storage"
          // entry is active.
          if ((activeStorage == null) || LoadLocalAlbums.isAllLocalStorage(activeStorage))
            resourceLayout.findViewById(R.id.action_showtree).setVisibility(View.GONE);
          else {
            final boolean useTree = LoadLocalAlbums.useTree(SelectAlbumActivity.this, activeStorage);
            resourceLayout.findViewById(R.id.action_showtree).setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                Analytics.logEvent("action_showtree");
                SharedPreferences.Editor edit = preferences.edit();
                // Keys carry the URI-encoded storage id, so each volume keeps its own choice. For
                // example "/storage/1234-5678" gives "use_tree_%2Fstorage%2F1234-5678". The
                // override flag marks the choice as explicit, and the value flips the state read
                // when the sheet was built.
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
                // The switch forwards to the row's click handler, so tapping the row and toggling
                // the switch run the same toggle and both close the sheet.
                resourceLayout.findViewById(R.id.action_showtree).callOnClick();
              }
            }, useTree);
            resourceLayout.findViewById(R.id.action_showtree).setVisibility(View.VISIBLE);
          }
          LinearLayout accounts = resourceLayout.findViewById(R.id.accounts);
          List<String> volumes = LoadLocalAlbums.sStorageVolumes;
          // The volume picker appears only with more than one volume. Otherwise the account
          // section is hidden and the separator shown. The "all storage" row, when enabled, is
          // added before the individual volumes.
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
                  // The order here is: show progress, change the active storage, update the header
                  // label, reset the starting folder to the new root, then reload. Resetting the
                  // folder keeps a path from the previous volume from being reused.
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
            for (String s : volumes) {
              BottomSheetItem item = new BottomSheetItem(SelectAlbumActivity.this);
              item.setText(LoadLocalAlbums.labelForStorageVolume(SelectAlbumActivity.this, s));
              if (s.equals(activeStorage))
                item.setImageResource(R.drawable.ic_check);
              else
                item.setImageResource(0);
              final String volume = s;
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
          List<SMBConnection> shares = LoadSMBPhotos.loadSMBConnections(SelectAlbumActivity.this);
          // Same rule for shares: the picker appears only with more than one share, and the check
          // mark compares each share with the one active when the sheet was built.
          if (shares.size() > 1) {
            for (SMBConnection connection : shares) {
              BottomSheetItem item = new BottomSheetItem(SelectAlbumActivity.this);
              item.setText(connection.toDisplayName());
              if (connection.equals(activeNetworkShare))
                item.setImageResource(R.drawable.ic_check);
              else
                item.setImageResource(0);
              final SMBConnection c = connection;
              item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  sheet.dismiss();
                  String title = getResources().getString(R.string.app_name);
                  String message = getResources().getString(R.string.loading);
                  setProgress(MyProgressDialog.show(SelectAlbumActivity.this, title, message, true, false));
                  LoadSMBPhotos.makeActiveConnection(SelectAlbumActivity.this, c);
                  TextView textView = findViewById(R.id.T17);
                  textView.setText(c.getShare());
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
          List<DLNAConnection> devices = DLNADiscoverConnections.loadDLNAConnections(SelectAlbumActivity.this);
          if (devices.size() > 1) {
            for (DLNAConnection connection : devices) {
              BottomSheetItem item = new BottomSheetItem(SelectAlbumActivity.this);
              item.setText(connection.toString());
              final DLNAConnection c = connection;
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
                  DLNADiscoverConnections.makeActiveConnection(SelectAlbumActivity.this, c);
                  TextView textView = findViewById(R.id.T17);
                  textView.setText(c.getTitle());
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
          // "Default" is always the first entry, so the list is shown only when at least one
          // stored account exists besides it.
          List<String> accountsList = new ArrayList<String>();
          accountsList.add("Default");
          String userAccounts = preferences.getString("userAccounts", null);
          if (userAccounts != null) {
            // StringTokenizer treats "<&&>" as a set of delimiter characters ('<', '&', '>'), not
            // as one literal separator. Runs of them are skipped, so "bob<&&>amy" gives "bob" and
            // "amy". A stored name containing any of those characters is split into pieces.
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
              // With no "currentUser" preference the "Default" row gets the check mark, because
              // the default account is stored as the absence of that key.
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
                  // The switch is posted to this thread's handler, so it runs after the current
                  // click returns and the progress dialog has been requested.
                  Handler handler = new Handler();
                  handler.post(new Runnable() {
                    public void run() {
                      try {
                        // The sync service is asked to stop ("forceoff") before the account
                        // changes. Any failure to start the service is ignored so the switch still
                        // happens.
                        Intent syncIntent = new Intent();
                        syncIntent.setClass(SelectAlbumActivity.this, SyncService.class);
                        syncIntent.putExtra("forceoff", true);
                        startService(syncIntent);
                      } catch (Throwable ignore) {
                      }
                      SharedPreferences.Editor edit = preferences.edit();
                      // Choosing "Default" removes "currentUser" rather than storing the word,
                      // which keeps the absent-key convention the check-mark test relies on.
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
                      // The activity is relaunched for the new account. CLEAR_TOP finishes any
                      // activities stacked above an existing instance of this screen.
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
        View item = sheetView.findViewById(R.id.action_logout);
        item.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Analytics.logEvent("action_logout");
            String prompt = getResources().getString(com.bravazo.sharedlibrary.R.string.are_you_sure_logout);
            if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this))
              prompt = getResources().getString(com.bravazo.sharedlibrary.R.string.disconnect_are_you_sure, finalActiveNetworkShare.toString());
            else if (LocalTabHelper.isDLNAPhotos(SelectAlbumActivity.this) && (finalActiveDLNAConnection != null))
              prompt = getResources().getString(com.bravazo.sharedlibrary.R.string.disconnect_are_you_sure, finalActiveDLNAConnection.getTitle());
            else if (preferences.getBoolean("enable_local_photos", false) && (sheetView.findViewById(R.id.action_noaccounts_seperator).getVisibility() == View.VISIBLE)
                    && (LoadLocalPhotos.hasLocalPhotosPermission(SelectAlbumActivity.this) || (LoadSMBPhotos.activeConnection(SelectAlbumActivity.this) != null))) {
              prompt = getResources().getString(com.bravazo.sharedlibrary.R.string.online_logout_warning);
            }
            MaterialDialog dialog = new MaterialDialog.Builder(SelectAlbumActivity.this).content(prompt)
                    .positiveText(R.string.dialog_yes).positiveFocus(true).onPositive(new MaterialDialog.SingleButtonCallback() {
                      @Override
                      public void onClick(MaterialDialog dialog, DialogAction which) {
                        if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
                          // The list is emptied before disconnecting so entries from the old share
                          // are not shown during the reload.
                          if (getListAdapter() instanceof AlbumListAdapter) {
                            ((AlbumListAdapter) getListAdapter()).setAlbums(new SnapImage[0]);
                            ((AlbumListAdapter) getListAdapter()).notifyDataSetChanged();
                          }
                          LoadSMBPhotos.disconnectActiveConnection(SelectAlbumActivity.this);
                          // After a disconnect another saved share may become active. With none
                          // left, the header shows the no-share text and the add wizard opens.
                          // Otherwise the active tab is reloaded.
                          SMBConnection connection = LoadSMBPhotos.activeConnection(SelectAlbumActivity.this);
                          m_startingFolder = LocalTabHelper.getLocalStartingLocation(SelectAlbumActivity.this, "root");
                          if (connection == null) {
                            ((TextView) findViewById(R.id.T17)).setText(2131953384);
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
                            ((TextView) findViewById(R.id.T17)).setText(2131953379);
                            ((TextView) findViewById(R.id.T17)).requestLayout();
                            populateList();
                            DLNADiscoverConnections.startAddConnectionWizard(SelectAlbumActivity.this, mLocalTabHelper);
                          } else {
                            ((TextView) findViewById(R.id.T17)).setText(connection.getTitle());
                            ((TextView) findViewById(R.id.T17)).requestLayout();
                            populateList(true, LocalTabHelper.activeTab(SelectAlbumActivity.this));
                          }
                        } else {
                          String title = getResources().getString(R.string.app_name);
                          String message = getResources().getString(R.string.deleting);
                          // Service logout deletes the current account. A null user name means the
                          // default account.
                          MaterialDialog progress = MyProgressDialog.show(SelectAlbumActivity.this, title, message, true, false);
                          setProgress(progress);
                          String userName = preferences.getString("currentUser", null);
                          new DeleteAccountAsyncTask(SelectAlbumActivity.this, userName).execute();
                        }
                      }
                    })
                    .negativeText(R.string.dialog_no).build();
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
            dialog.show();
            // The sheet is dismissed right after the confirmation opens. The dialog callbacks use
            // only captured values, not the sheet.
            sheet.dismiss();
          }
        });
        // Logout is hidden when no network or DLNA connection is active, and always hidden for
        // local storage.
        if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
          if (finalActiveNetworkShare == null)
            ((BottomSheetItem) sheetView.findViewById(R.id.action_logout)).setVisibility(View.GONE);
          else
            ((BottomSheetItem) sheetView.findViewById(R.id.action_logout)).setText(
                    getResources().getString(com.bravazo.sharedlibrary.R.string.network_share_disconnect, finalActiveNetworkShare.getShare()));
        } else if (LocalTabHelper.isDLNAPhotos(SelectAlbumActivity.this)) {
          if (finalActiveDLNAConnection == null)
            ((BottomSheetItem) sheetView.findViewById(R.id.action_logout)).setVisibility(View.GONE);
          else
            ((BottomSheetItem) sheetView.findViewById(R.id.action_logout)).setText(
                    getResources().getString(com.bravazo.sharedlibrary.R.string.network_share_disconnect, finalActiveDLNAConnection.getTitle()));
        } else if (LocalTabHelper.isLocalPhotos(SelectAlbumActivity.this)) {
          ((BottomSheetItem) sheetView.findViewById(R.id.action_logout)).setVisibility(View.GONE);
        }
        sheetView.findViewById(R.id.action_changelocation).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Analytics.logEvent("action_changelocation");
            sheet.dismiss();
            Intent intent = new Intent();
            intent.setClass(SelectAlbumActivity.this, com.bravazo.gfolio.AlbumSelector.class);
            intent.putExtra("action", AlbumSelector.ACTION_SET_STARTING_FOLDER);
            // Request code 202 is shared with the search launch below.
            startActivityForResult(intent, 202);
          }
        });
        if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
          // Change location is hidden when there is no share or when the share's server is
          // "testing".
          if ((finalActiveNetworkShare == null) || finalActiveNetworkShare.getServer().equals("testing"))
            sheetView.findViewById(R.id.action_changelocation).setVisibility(View.GONE);
        } else if (LocalTabHelper.isDLNAPhotos(SelectAlbumActivity.this)) {
          if (finalActiveDLNAConnection == null)
            sheetView.findViewById(R.id.action_changelocation).setVisibility(View.GONE);
        } else if (LocalTabHelper.isLocalPhotos(SelectAlbumActivity.this) && !LoadLocalPhotos.hasLocalPhotosPermission(SelectAlbumActivity.this)) {
          sheetView.findViewById(R.id.action_changelocation).setVisibility(View.GONE);
        }
        sheetView.findViewById(R.id.action_selectfolders).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            sheet.dismiss();
            Intent intent = new Intent(SelectAlbumActivity.this, SlideshowAlbumsActivity.class);
            startActivity(intent);
          }
        });
        if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
          if (finalActiveNetworkShare == null)
            sheetView.findViewById(R.id.action_selectfolders).setVisibility(View.GONE);
        } else if (LocalTabHelper.isDLNAPhotos(SelectAlbumActivity.this)) {
          if (finalActiveDLNAConnection == null)
            sheetView.findViewById(R.id.action_selectfolders).setVisibility(View.GONE);
        } else if (LocalTabHelper.isLocalPhotos(SelectAlbumActivity.this) && !LoadLocalPhotos.hasLocalPhotosPermission(SelectAlbumActivity.this)) {
          sheetView.findViewById(R.id.action_selectfolders).setVisibility(View.GONE);
        }
        sheetView.findViewById(R.id.action_settings).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            handleOptionSelected(R.id.settings);
            sheet.dismiss();
          }
        });
        sheet.setContentView(sheetView);
        // The sheet opens fully expanded so every action is visible without dragging. Focus goes
        // to the add action when it shows, so key navigation starts there.
        sheet.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        sheet.setOnShowListener(new DialogInterface.OnShowListener() {
          @Override
          public void onShow(DialogInterface dialog) {
            sheetView.findViewById(R.id.action_addaccount).requestFocus();
          }
        });
        sheet.show();
        ReviewUtils.accountSheet(SelectAlbumActivity.this, SDKHelper.isTV(SelectAlbumActivity.this), Constants.AMAZON_STORE);
      }
    };
    toolbar.setNavigationOnClickListener(mAccountsListener);
    mSwipeLayout = findViewById(R.id.swipeRefresh);
    mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        refresh();
      }
    });
    addUploadButton();
    initHeader();
    configView();
    supportLocalPhotos();
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    SharedPreferences.Editor edit = preferences.edit();
    // The last-use time is stored in milliseconds, and "hideAlbums" is set on every create.
    edit.putLong("lastUsed", System.currentTimeMillis());
    edit.putBoolean("hideAlbums", true);
    SDKHelper.commit(edit);
    // Service accounts start from the session's saved location, defaulting to "/". Every other
    // source uses the local starting location under "root".
    m_startingFolder = SDKHelper.getSessionString(SelectAlbumActivity.this, "startingLocation", "/");
    if (!LocalTabHelper.isServicePhotos(this))
      m_startingFolder = LocalTabHelper.getLocalStartingLocation(SelectAlbumActivity.this, "root");

    m_account = Account.restore(this);
    m_categories = preferences.getBoolean("categories", false);

    AbsListView listView = this.getListView();
    listView.setOnItemClickListener(this);
    enableFastScroll(listView);
    // Only on TV and when the remote flag is on, the fast-scroll index is shown whenever selection
    // or list focus changes.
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
    searchButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        // A search screen opens only outside nFolio. id and path are "SEARCH" plus the encoded
        // query, for example "red car" becomes "SEARCHred%20car". onSearch runs in both cases.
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

    m_searchField = findViewById(R.id.searchField);

    m_searchField.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        String text = s.toString();

        // Every text change filters the list, and the adapter is expected to be an
        // AlbumListAdapter.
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
        // A blank or whitespace-only query returns false, leaving the key to default handling.
        // Only the search action triggers a search, after which the field and the filter are
        // reset.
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
    clearButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      public void onFocusChange(View v, boolean hasFocus) {
        // The soft keyboard is hidden whenever the clear button gains or loses focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null)
          imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
      }
    });
    if (!SDKHelper.isTV(this))
      clearButton.setBackgroundDrawable(null);

    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    // postCreate runs exactly once on every path that reaches here: after the remote startup
    // message is dismissed, after the one-time sideload warning is dismissed, or at once when
    // neither applies. Work that needs the list set up belongs in postCreate, not after this
    // block. When a startup message exists, the sideload check is skipped for this launch.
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
      // The warning flag is written before the dialog is shown, so the warning appears at most
      // once per install even if the dialog is never dismissed.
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

}
