package com.bravazo.sharedlibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.TypedValue;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Locale;

/**
 * Settings of the app that uses this library. The app fills the fields from its own Constants
 * class; until it has, they keep the defaults below.
 */
public class SharedConstants {
    public static Context APPLICATION_CONTEXT = null;

    public static boolean DEBUG = false;
    public static boolean DEBUG_EMAIL = false;
    public static boolean DEBUG_HTTP = false;
    public static boolean DEBUG_NEWACCOUNT = false;
    public static boolean DEBUG_BUILD = false;
    // Set for builds installed from outside a store.
    public static boolean SIDELOAD = false;
    public static boolean DEFAULT_SORT_BY_NAME = false;
    public static boolean RUNNING_SLIDESHOW = false;
    public static boolean NO_BUSINESS = false;

    public static int SCREEN_WIDTH = 0;
    public static int SCREEN_HEIGHT = 0;

    public static String LOG_TAG = "sharedlibrary";
    public static String PACKAGE = null;
    public static String USERAGENT = null;

    public static boolean AMAZON = false;
    public static boolean AMAZON_DEVICE = false;
    public static boolean AMAZON_DEVICE_FIREOS5 = false;
    public static boolean AMAZON_FIRE_PHONE = false;
    public static boolean AMAZON_TV = false;
    public static boolean AMAZON_NO_GIF = false;
    public static boolean AMAZON_STORE = false;

    public static String GOOGLE_PLAY_REVIEW_SHORT = null;
    public static String GOOGLE_PLAY_REVIEW_LONG = null;
    public static String AMAZON_REVIEW_SHORT = null;
    public static String AMAZON_REVIEW_LONG = null;
    public static String FAQ_PACKAGE_NAME = null;
    public static String FAQ_CLASS_NAME = null;

    /**
     * A television UI mode or the leanback feature counts as TV; Amazon's TV flag does too.
     */
    public static boolean isTV(Context context) {
        if (AMAZON_TV)
            return true;
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
            return true;
        PackageManager pm = context.getPackageManager();
        return pm != null && pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    public static boolean isJapanese() {
        return "ja".equals(Locale.getDefault().getLanguage());
    }

    public static boolean isPixfolio() {
        return PACKAGE != null && PACKAGE.contains("pixfolio");
    }

    public static boolean isGFolio() {
        return PACKAGE != null && PACKAGE.contains("gfolio");
    }

    /**
     * The screen saver runs the old way only when the user chose it ("legacyDaydream").
     */
    public static boolean isLegacyDaydream(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("legacyDaydream", false);
    }

    /**
     * Shows a message with a single OK button. Nothing is shown for an activity that is going
     * away, or for a plain context, which cannot host a dialog.
     */
    public static void okDialog(Context context, String title, String message) {
        if (!(context instanceof Activity))
            return;
        Activity activity = (Activity) context;
        if (activity.isFinishing() || activity.isDestroyed())
            return;
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Gives the dialog window a rounded background in the theme's window colour.
     */
    public static void roundCorners(MaterialDialog dialog) {
        if (dialog == null || dialog.getWindow() == null)
            return;
        Context context = dialog.getContext();
        TypedValue value = new TypedValue();
        int color = 0xff303030;
        if (context.getTheme().resolveAttribute(android.R.attr.colorBackground, value, true) && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
            color = value.data;
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics()));
        dialog.getWindow().setBackgroundDrawable(background);
    }

    /**
     * Opens the URL in the browser the user set as default. Without a default browser the system
     * chooses; without any browser nothing happens.
     */
    public static void openUrlWithPreferredBrowser(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        PackageManager pm = activity.getPackageManager();
        ResolveInfo browser = pm.resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), PackageManager.MATCH_DEFAULT_ONLY);
        // "android" is the system's chooser, which means no default is set.
        if (browser != null && browser.activityInfo != null && !"android".equals(browser.activityInfo.packageName))
            intent.setPackage(browser.activityInfo.packageName);
        try {
            activity.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            intent.setPackage(null);
            try {
                activity.startActivity(intent);
            }
            catch (ActivityNotFoundException e1) {
                Logger.log("No browser for " + url, e1);
            }
        }
    }
}
