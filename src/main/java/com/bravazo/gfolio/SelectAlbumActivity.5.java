package com.bravazo.gfolio;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.adapters.AlbumListAdapter;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.gfolio.tasks.GetAlbumsAsyncTask;
import com.bravazo.gfolio.tasks.PrefetchSlideshowTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.DLNADiscoverConnections;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.IAPActivity;
import com.bravazo.sharedlibrary.LoadLocalAlbums;
import com.bravazo.sharedlibrary.LoadSMBPhotos;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.WizardActivity;
import java.text.DateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Album list screen for the active tab. It also drives the onboarding wizard, the trial banner and
 * the trial reminders.
 */
public class SelectAlbumActivity extends CastActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
    private SwipeRefreshLayout mSwipeLayout;
    private MaterialDialog m_progressDialog = null;
    private boolean m_categories = false;
    private boolean m_albumLaunch = false;
    private SnapImage[] m_albums = null;
    private String m_startingFolder = null;

    public boolean foundNothing = false;
    public String foundPhotos = null;
    public String foundPictures = null;

    private Object mProgressLock = new Object();
    Timer mProgressTimer = new Timer();

    private Bravazo m_bravazo = null;
    private Account m_account = null;

    /**
     * Installs the wizard callbacks, then opens the wizard, either with or without the paywall.
     */
    public void showStartWizard() {
        Analytics.logEvent("onboard_start");
        WizardActivity.sHandler = new WizardActivity.Handler() {
            @Override
            public int trialBackground() {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                boolean expired = sp.getBoolean("expired_trial_login", false);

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
                // Without a recorded first-seen time, an expired trial falls through to the
                // welcome text.
                if (expired && firstSeen > 0)
                    return getResources().getString(com.bravazo.sharedlibrary.R.string.free_trial_expired, DateFormat.getDateInstance(DateFormat.LONG).format(new Date(firstSeen)));
                // Shown day count is the whole days left plus one, capped at the remote trial
                // length. For example, 36 hours left gives 1 + 1 = 2, and with trial_days of 7 the
                // result stays 2. Zero remaining still shows 1 here.
                long days = Math.min(RemoteConfig.number("trial_days"), TimeUnit.MILLISECONDS.toDays(IAP.trialRemaining(SelectAlbumActivity.this)) + 1);
                String desc = getResources().getString(com.bravazo.sharedlibrary.R.string.welcome_to_trial, days);
                if (RemoteConfig.bool("personal_trial")) {
                    desc = getResources().getString(com.bravazo.sharedlibrary.R.string.welcome_to_trial2, days);
                }
                return desc;
            }

            @Override
            public int limitIsLoaded() {
                // Returns -1 when nothing was found or the list is empty, 1 when albums are
                // listed, and 0 while no adapter is set yet.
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
                // Null clears the starting location, so the refresh lists everything.
                SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocation", null);
                SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocationLabel", null);
                refresh();
            }

            @Override
            public void pickPhotos() {
                Analytics.logEvent("onboard_pick_photos");
                SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocation", foundPhotos);
                SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocationLabel", getResources().getString(com.bravazo.sharedlibrary.R.string.welcome_starting_folder_photos));
                refresh();
            }

            @Override
            public void pickPictures() {
                Analytics.logEvent("onboard_pick_pictures");
                SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocation", foundPictures);
                SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocationLabel", getResources().getString(com.bravazo.sharedlibrary.R.string.welcome_starting_folder_pictures));
                refresh();
            }

            @Override
            public void pickFolder(WizardActivity activity) {
                Analytics.logEvent("onboard_pick_folder");
                Intent intent = new Intent();
                intent.setClass(activity, AlbumSelector.class);
                intent.putExtra("action", AlbumSelector.ACTION_SET_STARTING_FOLDER);
                // Started from the wizard activity, so the result returns there rather than to
                // this activity.
                activity.startActivityForResult(intent, 33);
            }

            @Override
            public void pickCompleted() {
                Analytics.logEvent("onboard_pick_folder_complete");
                refresh();
                addUploadButton();
            }

            @Override
            public void pickNext() {
                // Prefetch only runs until the prefetchcomplete preference is set, and only when
                // the list holds an AlbumListAdapter.
                boolean m_prefetchComplete = PreferenceManager.getDefaultSharedPreferences(SelectAlbumActivity.this).getBoolean("prefetchcomplete", false);
                if (!m_prefetchComplete) {
                    ListAdapter listFiles = getListAdapter();
                    if (listFiles instanceof AlbumListAdapter) {
                        SnapImage[] as = ((AlbumListAdapter) listFiles).getAlbums();
                        PrefetchSlideshowTask task = new PrefetchSlideshowTask(SelectAlbumActivity.this, getBravazo(), Bravazo.filterAlbums(as));
                        task.executeOnExecutor(PrefetchSlideshowTask.sExecutor);
                    }
                }
            }

            @Override
            public void showPage(String name) {
                checkTrial();
            }

        };
        // An unentitled user is marked as having an expired trial login and is sent to the paywall
        // wizard. The plain wizard opens only for entitled users outside a trial.
        boolean trial = false;
        if (!IAP.isEntitled(this)) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("expired_trial_login", true);
            editor.apply();
            trial = true;
        }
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
            // The paywall wizard is started for a result under PAYWALL_FINISH.
            startActivityForResult(intent, WizardActivity.PAYWALL_FINISH);
        }
    }

    /**
     * Shows the intro dialog, then loads the active tab with the delayed progress dialog.
     */
    public void populateList() {
        displayIntroDialog();
        populateList(false, LocalTabHelper.activeTab(this));
    }

    public void populateList(boolean immediate, int tab) {
        // Clears any dialog or timer from a previous load before starting a new one.
        stopProgress();

        Account account = m_account;
        if (account == null) {
            // Without an account nothing is loaded; the progress has already been stopped above.
            Bravazo.log("ERROR: m_accounts is null");
            return;
        }
        m_bravazo = Bravazo.getInstance(this, account);

        Intent intent = getIntent();
        Object[] albums = (Object[]) intent.getSerializableExtra("album");
        // Launched with a preset album array: those albums are sorted and shown directly and
        // nothing is fetched, so no progress dialog is scheduled.
        if (albums != null) {
            m_albumLaunch = true;
            m_albums = new SnapImage[albums.length];
            for (int i = 0; i < albums.length; i++) {
                m_albums[i] = (SnapImage) albums[i];
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Sort order and direction are stored per tab; the active tab's settings apply.
            int sort = prefs.getInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.activeTab(this)), SnapAlbum.defaultSort(this));
            boolean reverse = prefs.getBoolean(LocalTabHelper.reverseSortAlbumsVariable(this, LocalTabHelper.activeTab(this)), false);
            m_albums = m_bravazo.applySort(m_albums, sort, reverse, tab);
            Bravazo.log("SelectAlbumActivity::Before loading preset albums " + m_progressDialog);
            setListAdapter(new AlbumListAdapter(this, m_bravazo, m_albums));
            SDKHelper.invalidateOptionsMenu(SelectAlbumActivity.this);
        } else {
            // Any earlier pending dialog timer is cancelled so two loads cannot both open a
            // dialog.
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
                            // Runs under the same lock as stopProgress. If loading already
                            // finished, the timer field is null and no dialog is opened after the
                            // fact.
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
     * Returns null unless the screen was launched with preset albums.
     */
    public SnapImage[] getAlbums() {
        if (m_albumLaunch) {
            return m_albums;
        }
        return null;
    }

    @Override
    public void stopProgress() {
        synchronized (mProgressLock) {
            try {
                if (mProgressTimer != null) {
                    mProgressTimer.cancel();
                    // Nulling the timer is the signal the pending dialog runnable checks. Cancel
                    // alone would not stop a runnable already posted to the UI thread.
                    mProgressTimer = null;
                }
            } catch (Throwable t) {

            }
        }
        if (mSwipeLayout != null)
            mSwipeLayout.setRefreshing(false);
        // Exceptions from dismiss are only printed, and the field is cleared in every case.
        if (m_progressDialog != null) {
            try {
                m_progressDialog.dismiss();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            m_progressDialog = null;
        }
    }

    @Override
    public void setProgress(MaterialDialog progressDialog) {
        Bravazo.log("SelectAlbumActivity::set progressDialog " + m_categories + " " + m_progressDialog);
        // Takes over a dialog opened elsewhere so that stopProgress can dismiss it.
        m_progressDialog = progressDialog;
    }

    /**
     * Refreshes the trial banner, the local storage label and the empty-list message for the
     * active tab.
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
        // The empty-list message depends on the tab. Network and DLNA show the folder text when a
        // connection is active, and otherwise the empty-network text.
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
                // An empty account list with a non-root starting location falls back to root and
                // reloads. Once it is root, the check stops further reloads even if root is empty
                // too.
                if (!SDKHelper.getSessionString(this, "startingLocation", "root").equals("root")) {
                    SDKHelper.setSessionString(this, "startingLocation", "root");
                    SDKHelper.setSessionString(this, "startingLocationLabel", "root");
                    m_startingFolder = "root";
                    refresh();
                }
            }
        }
    }

    public void checkTrial() {
        // Does nothing until an account is set.
        if (m_account != null) {
            final View vg = findViewById(R.id.trial_layout);

            if (IAP.isTrial(SelectAlbumActivity.this)) {
                String template = SDKHelper.isTV(this) ? getResources().getString(com.bravazo.sharedlibrary.R.string.trialdays_tv) : getResources().getString(com.bravazo.sharedlibrary.R.string.trialdays_phone);
                long days = Math.min(RemoteConfig.number("trial_days"), TimeUnit.MILLISECONDS.toDays(IAP.trialRemaining(SelectAlbumActivity.this)) + 1);
                String msg = String.format(template, days);
                ((TextView) findViewById(R.id.trial_text)).setText(msg);
                // Listeners and focus wiring are attached only when the banner changes to visible.
                // A banner that is already showing only gets its text updated.
                if (vg.getVisibility() != View.VISIBLE) {
                    vg.setVisibility(View.VISIBLE);
                    View nextView = getListView();
                    if (nextView != null) {
                        // Lets focus move up from the list to the banner, for TV or D-pad
                        // navigation.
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
                                // The listener removes itself first, so header sizes are
                                // recalculated once per visibility change rather than on every
                                // layout pass.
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
                // trial-expired text.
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
                // Entitled users outside a trial get the banner hidden, and header sizes are
                // recalculated after that layout.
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
            // The reminder only runs behind the remote flag, on the free build, during a trial,
            // and once a first login time exists. Any failure is logged so the banner update above
            // is unaffected.
            if (RemoteConfig.bool("iap_reminder")) {
                try {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                    if (IAP.isFree() && IAP.isTrial(this) && sp.getLong("app_first_login", 0) > 0) {
                        long remaining = IAP.trialRemaining(this);
                        // Adding one rounds a partial day up, so 10 hours left counts as 1.
                        // Exactly zero remaining is forced to 0 so the zero-day reminder text can
                        // be chosen.
                        long days = TimeUnit.MILLISECONDS.toDays(remaining) + 1;
                        if (remaining == 0)
                            days = 0;
                        long daysTotal = sp.getLong("trialdays", RemoteConfig.number("trial_days"));
                        // Defaulting to daysTotal means the first day of the trial (days ==
                        // daysTotal) never fires a reminder. After that, one reminder fires per
                        // distinct day count below the total.
                        long lastReminder = sp.getLong("last_trial_reminder", daysTotal);
                        if (lastReminder != days) {
                            if (days < daysTotal) {
                                // The day is recorded before the canShow and connectivity checks.
                                // A day on which the reminder cannot be shown is still consumed
                                // and is not retried.
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putLong("last_trial_reminder", days);
                                editor.apply();
                                Analytics.logEvent("iap_trial_reminder");
                                if (IAP.canShow()) {
                                    if (SDKHelper.isConnected(this)) {
                                        String reminder = getResources().getString(com.bravazo.sharedlibrary.R.string.trial_reminder_iap, days);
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

}
