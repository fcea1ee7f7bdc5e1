package com.bravazo.sharedlibrary;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The photo sources as tabs (the cloud service, this device, network shares, media servers) and
 * the preference keys that each tab keeps apart. The service tab keeps the names the app used
 * before it had tabs; the other tabs put their name in front ("local_sortAlbums"), so no key of
 * one tab begins with the key of another.
 */
public class LocalTabHelper {
    public static final int TYPE_SERVICE = 0;
    public static final int TYPE_LOCAL = 1;
    public static final int TYPE_NETWORK = 2;
    public static final int TYPE_DLNA = 3;

    public interface Callback {
        void showLocal();
        void showNetwork();
        void showDLNA();
        void showService();
        void refresh();
    }

    private static final String PREF_ACTIVE_TAB = "local_tab";
    // The app answers this request code by selecting the local tab again.
    private static final int REQUEST_LOCAL_PERMISSION = 2;

    private final Activity mActivity;
    private final Callback mCallback;
    private final LinearLayout mBar;
    private final TextView[] mTabs = new TextView[4];
    private boolean mCollapsed = false;

    public LocalTabHelper(Activity activity, Callback callback) {
        mActivity = activity;
        mCallback = callback;

        int padding = dp(8);
        mBar = new LinearLayout(activity);
        mBar.setId(R.id.local_tab_bar);
        mBar.setOrientation(LinearLayout.HORIZONTAL);
        mBar.setPadding(padding / 2, padding / 2, padding / 2, padding / 2);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xe0202020);
        background.setCornerRadius(dp(24));
        mBar.setBackground(background);
        mBar.setElevation(dp(6));

        boolean service = hasServiceTab();
        if (service)
            addTab(TYPE_SERVICE, R.string.tab_service);
        addTab(TYPE_LOCAL, R.string.tab_local);
        addTab(TYPE_NETWORK, R.string.tab_network);
        if (!service)
            addTab(TYPE_DLNA, R.string.tab_dlna);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = (isTopTabLayout(activity) ? Gravity.TOP : Gravity.BOTTOM) | Gravity.CENTER_HORIZONTAL;
        params.setMargins(padding, padding * 2, padding, padding * 2);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(mBar, params);

        enableNetworkTab();
        int active = activeTab(activity);
        if (mTabs[active] == null)
            active = service ? TYPE_SERVICE : TYPE_LOCAL;
        selectTab(active);
    }

    private void addTab(final int type, int label) {
        TextView tab = new TextView(mActivity);
        tab.setText(label);
        tab.setTextColor(0xffffffff);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tab.setGravity(Gravity.CENTER);
        tab.setPadding(dp(16), dp(8), dp(16), dp(8));
        tab.setFocusable(true);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCollapsed) {
                    expand();
                    return;
                }
                if (type == activeTab(mActivity))
                    mCallback.refresh();
                else
                    selectTab(type);
            }
        });
        mTabs[type] = tab;
        mBar.addView(tab);
    }

    /**
     * Makes the tab the active source and shows it. The local tab first asks for permission to
     * read the photos when it is missing; the app selects the tab again once it is granted.
     */
    public void selectTab(int type) {
        if (type == TYPE_LOCAL && !LoadLocalPhotos.hasLocalPhotosPermission(mActivity)) {
            String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? new String[] {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}
                    : new String[] {Manifest.permission.READ_EXTERNAL_STORAGE};
            mActivity.requestPermissions(permissions, REQUEST_LOCAL_PERMISSION);
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putInt(PREF_ACTIVE_TAB, type).apply();
        expand();
        switch (type) {
            case TYPE_LOCAL:
                mCallback.showLocal();
                break;
            case TYPE_NETWORK:
                mCallback.showNetwork();
                break;
            case TYPE_DLNA:
                mCallback.showDLNA();
                break;
            default:
                mCallback.showService();
                break;
        }
    }

    /**
     * The network tab shows also before a share is added: its account sheet adds the first one.
     */
    public void enableNetworkTab() {
        TextView tab = mTabs[TYPE_NETWORK];
        if (tab == null)
            return;
        tab.setVisibility(!(mCollapsed && activeTab(mActivity) != TYPE_NETWORK) ? View.VISIBLE : View.GONE);
    }

    /**
     * While the list scrolls only the active tab stays; a tap on it brings the others back.
     */
    public void collapseForScroll() {
        if (mCollapsed)
            return;
        mCollapsed = true;
        int active = activeTab(mActivity);
        for (int type = 0; type < mTabs.length; ++type) {
            if (mTabs[type] != null && type != active)
                mTabs[type].setVisibility(View.GONE);
        }
    }

    private void expand() {
        mCollapsed = false;
        int active = activeTab(mActivity);
        for (int type = 0; type < mTabs.length; ++type) {
            TextView tab = mTabs[type];
            if (tab == null)
                continue;
            tab.setVisibility(View.VISIBLE);
            GradientDrawable highlight = null;
            if (type == active) {
                highlight = new GradientDrawable();
                highlight.setColor(0x40ffffff);
                highlight.setCornerRadius(dp(20));
            }
            tab.setBackground(highlight);
        }
        enableNetworkTab();
    }

    /**
     * Pads the list on the side of the floating tab bar so its last (or first) row can scroll
     * clear of the bar. Calling it again for the same list keeps the list's own padding.
     */
    public void applyFloatingContentPadding(AbsListView list) {
        if (list == null)
            return;
        Object base = list.getTag(R.id.local_tab_bar);
        if (!(base instanceof int[])) {
            base = new int[] {list.getPaddingTop(), list.getPaddingBottom()};
            list.setTag(R.id.local_tab_bar, base);
        }
        int[] padding = (int[]) base;
        int bar = dp(64);
        list.setClipToPadding(false);
        if (isTopTabLayout(mActivity))
            list.setPadding(list.getPaddingLeft(), padding[0] + bar, list.getPaddingRight(), padding[1]);
        else
            list.setPadding(list.getPaddingLeft(), padding[0], list.getPaddingRight(), padding[1] + bar);
    }

    public void remove() {
        ViewGroup parent = (ViewGroup) mBar.getParent();
        if (parent != null)
            parent.removeView(mBar);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, mActivity.getResources().getDisplayMetrics());
    }

    /**
     * The active source. Until a tab is chosen it is the service, or this device in an app
     * without the service.
     */
    public static int activeTab(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_ACTIVE_TAB, hasServiceTab() ? TYPE_SERVICE : TYPE_LOCAL);
    }

    /**
     * Only one of the service and media-server tabs is offered: the service in the cloud apps,
     * media servers otherwise. Before the app has named itself the service is assumed.
     */
    private static boolean hasServiceTab() {
        return SharedConstants.PACKAGE == null || SharedConstants.isGFolio() || SharedConstants.isPixfolio();
    }

    public static boolean isServicePhotos(Context context) {
        return activeTab(context) == TYPE_SERVICE;
    }

    public static boolean isLocalPhotos(Context context) {
        return activeTab(context) == TYPE_LOCAL;
    }

    public static boolean isNetworkPhotos(Context context) {
        return activeTab(context) == TYPE_NETWORK;
    }

    public static boolean isDLNAPhotos(Context context) {
        return activeTab(context) == TYPE_DLNA;
    }

    /**
     * TVs and large screens have the tabs at the top, phones at the bottom.
     */
    public static boolean isTopTabLayout(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return SharedConstants.isTV(context) || configuration.smallestScreenWidthDp >= 600;
    }

    /**
     * List or grid, for the active tab.
     */
    public static boolean isList(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(prefix(activeTab(context)) + "listLayout", false);
    }

    public static void setList(Context context, boolean list) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(prefix(activeTab(context)) + "listLayout", list);
        editor.apply();
    }

    public static String getLocalStartingLocation(Context context, String defaultLocation) {
        return getLocalStartingLocation(context, activeTab(context), defaultLocation);
    }

    /**
     * The folder the tab opens at ("root" style defaults mean its top level).
     */
    public static String getLocalStartingLocation(Context context, int type, String defaultLocation) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(prefix(type) + "startingLocation", defaultLocation);
    }

    public static String getLocalStartingLocationTitle(Context context, String defaultTitle) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(prefix(activeTab(context)) + "startingLocationLabel", defaultTitle);
    }

    public static String sortAlbumsVariable(Context context, int type) {
        return prefix(type) + "sortAlbums";
    }

    public static String reverseSortAlbumsVariable(Context context, int type) {
        return prefix(type) + "reverseSortAlbums";
    }

    public static String sortThumbnailsVariable(Context context, int type) {
        return prefix(type) + "sortThumbnails";
    }

    public static String reverseSortThumbnailsVariable(Context context, int type) {
        return prefix(type) + "reverseSortThumbnails";
    }

    public static String selectAlbumVariable(Context context, int type) {
        return prefix(type) + "selectAlbum";
    }

    public static String selectedAlbumVariable(Context context, int type) {
        return prefix(type) + "selectedAlbums";
    }

    /**
     * The service tab's key is "albums", the one the album list refresh has always used.
     */
    public static String refreshVariable(Context context, int type) {
        return prefix(type) + "albums";
    }

    /**
     * The name of the file that caches the tab's album list; the network and DLNA tabs keep one
     * per share or server, so it follows the active connection.
     */
    public static String albumFileVariable(Context context, int type) {
        Object connection = type == TYPE_NETWORK ? LoadSMBPhotos.activeConnection(context) : type == TYPE_DLNA ? DLNADiscoverConnections.activeConnection(context) : null;
        return prefix(type) + "ALBUMS" + (connection == null ? "" : "_" + connection.hashCode());
    }

    private static String prefix(int type) {
        switch (type) {
            case TYPE_LOCAL:
                return "local_";
            case TYPE_NETWORK:
                return "network_";
            case TYPE_DLNA:
                return "dlna_";
            default:
                return "";
        }
    }
}
